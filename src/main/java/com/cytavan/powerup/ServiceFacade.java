package com.cytavan.powerup;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Converts method invocations into concrete Android Intents 
 * which are then used to launch ResourceService.
 *
 */
public class ServiceFacade
{
	public static final String SEARCH_MODE_UPC = "UPC";
	public static final String SEARCH_SORTBY_POPULARITY = "Popularity";
	public static final String SEARCH_SORTBY_PRICE = "Price";
	public static final String SEARCH_SORTBY_RATING = "Rating";
	public static final String SEARCH_SORTBY_REVIEW = "Review";
	public static final String SEARCH_SORTBY_RELEASE = "Release";
	public static final String SEARCH_SORTBY_TITLE = "Title";
	public static final String SEARCH_SORT_ASCENDING = "0";
	public static final String SEARCH_SORT_DESCENDING = "1";
	
	private static final String TAG = "ServiceFacade";
	
	public static String GetNewMessageId()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Checks that the service is ready to accept requests, after the service has just started.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void ValidateService(Context ctx, String msgId)
	{
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				ctx.getString(R.string.validate_service_uri), 
				null, 
				null, 
				"", 
				false));
	}
	
	/**
	 * Starts a login request with basic authorization built from the given credentials.
	 * @param ctx
	 * @param msgId
	 * @param username
	 * @param password
	 */
	public static void Login(
			Context ctx, 
			String msgId, 
			String username, 
			String password)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddLoginHeaders(headerKeys, headerValues, username, password);
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				ctx.getString(R.string.validate_service_login), 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Starts a ReAuth request using the current token.
	 * @param ctx
	 * @param msgId
	 */
	public static void ReAuth(
			Context ctx, 
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				ctx.getString(R.string.validate_service_login), 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Orders a reward by category, sku, address, email, first name, and last 
	 * name.  Throws an exception if the category has no order string.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param category
	 * @param rewardId
	 * @param address
	 * @param email
	 * @param first
	 * @param last
	 */
	public static void PlaceRewardOrder(
			Context ctx,
			String msgId,
			Reward.Category category, 
			String rewardId,
			Address address,
			String email,
			String first,
			String last)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String catStr = category.toOrderString();
		if (catStr == null || catStr.length() == 0)
		{
			throw new RuntimeException("PlaceRewardOrder failed: unknown Category!");
		}
		try
		{
			catStr = URLEncoder.encode(catStr, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.rewards_order_uri), catStr, rewardId);
		String jsonRequest = "{\"Address\":"+((address == null) ? "null" : address.toString())+",\"Email\":\""+email+"\",\"FirstName\":\""+first+"\",\"LastName\":\""+last+"\",\"Quantity\":1}";
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	/**
	 * Fetches the details for a reward based on the reward id.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param rewardId
	 */
	public static void GetRewardDetail(
			Context ctx,
			String msgId,
			String rewardId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.reward_detail_uri), rewardId);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Searches rewards by optional category and keywords.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void SearchRewards(
			Context ctx,
			String msgId,
			int offset,
			int resultsPerPage,
			Reward.Category category, 
			String keywords)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.rewards_uri);
		
		// Append optional query parameters: category=...&q=...
		boolean addedQ = false;
		String catStr = "";
		if (category != null)
		{
			catStr = category.toString();
			if (catStr != null && catStr.length() != 0)
			{
				addedQ = true;
			}
		}
		boolean addedKeywords = false;
		if (keywords != null && keywords.length() != 0)
		{
			addedKeywords = true;
		}
		if (addedQ)
		{
			try
			{
				catStr = URLEncoder.encode(catStr, "UTF-8");
			}
			catch(UnsupportedEncodingException e1)
			{
			}
		}
		if (addedKeywords)
		{
			try
			{
				keywords = URLEncoder.encode(keywords, "UTF-8");
			}
			catch(UnsupportedEncodingException e1)
			{
			}
		}
		if (addedQ && addedKeywords)
		{
			uriPath += "category="+catStr+"&q="+keywords;
		}
		else if (addedQ)
		{
			uriPath += "category="+catStr;
		}
		else if (addedKeywords)
		{
			uriPath += "q="+keywords;
		}
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Modifies the Game Library of the currently logged in user.
	 * @param ctx
	 * @param msgId
	 * @param productId
	 * @param glList
	 * @param add
	 */
	public static void ModifyGameLibrary(Context ctx, String msgId, String productId, GameLibraryItem.List glList, boolean add)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.add_game_library_uri), productId);
		
		String glListStr = glList.toString();
		if (glListStr == null 
			|| glListStr.length() == 0
			|| glListStr.equals(GameLibraryItem.List.PREORDER.toString())
			|| glListStr.equals(GameLibraryItem.List.SUGGESTION.toString()))
		{
			throw new RuntimeException("ModifyGameLibrary failed: unknown or immutable GameLibraryList!");
		}
		try
		{
			glListStr = URLEncoder.encode(glListStr, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String jsonRequest = "{\"Action\":\""+(add ? "add" : "delete")+"\",\"List\":\""+glListStr+"\"}";
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	
	/**
	 * Fetches the given Game Library list of the 
	 * currently logged in user.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 * @param glList
	 */
	public static void GetGameLibrary(
			Context ctx,
			String msgId,
			
			int offset,
			int resultsPerPage,
			GameLibraryItem.List glList)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String glListStr = glList.toString();
		if (glListStr == null || glListStr.length() == 0)
		{
			throw new RuntimeException("ModifyGameLibrary failed: unknown GameLibraryList!");
		}
		try
		{
			glListStr = URLEncoder.encode(glListStr, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		String uriPath = String.format(ctx.getString(R.string.game_library_get_uri), glListStr);
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Fetches the data necessary to populate the 
	 * "Have" list in the profile fragment.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetGameLibraryHave(
			Context ctx,
			String msgId,
			
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.game_library_have_uri);
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Fetches the data necessary to populate the 
	 * "Want" list in the profile fragment.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetGameLibraryWant(
			Context ctx,
			String msgId,
			
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.game_library_want_uri);
		
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	/**
	 * Fetches data about the specified device. 
	 * @param ctx
	 * @param msgId
	 * @param productName
	 */
	public static void GetTradeDeviceDetail(
			Context ctx,
			String msgId,
			String productName)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		try
		{
			if (productName != null)
				productName = URLEncoder.encode(productName, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.trade_getdevicedetail_uri),productName);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}
	
	/**
	 * Fetches all device categories. 
	 * @param ctx
	 * @param msgId
	 */
	public static void GetTradeDeviceCategories(
			Context ctx,
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.trade_getdevicecategories_uri);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);	
		ctx.startService(i);
	}
	
	/**
	 * Fetches data on all device families for a specified device category. 
	 * @param ctx
	 * @param msgId
	 * @param deviceCategory
	 */
	public static void GetTradeDeviceFamilies(
			Context ctx,
			String msgId,
			String deviceCategory)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		try
		{
			if (deviceCategory != null)
				deviceCategory = URLEncoder.encode(deviceCategory, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.trade_getdevicefamilies_uri), deviceCategory);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}

	/**
	 * Fetches data on all platform rollups for a specified product type.
	 * @param ctx
	 * @param msgId
	 * @param productType
	 */
	public static void GetTradePlatformRollups(
			Context ctx,
			String msgId,
			String productType)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		try
		{
			if (productType != null)
				productType = URLEncoder.encode(productType, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.trade_getplatformrollups_uri), productType);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}

	/**
	 * Fetches data on all platforms for a specified product type.
	 * @param ctx
	 * @param msgId
	 * @param productType
	 */
	public static void GetTradePlatforms(
			Context ctx,
			String msgId,
			String productType)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		try
		{
			if (productType != null)
				productType = URLEncoder.encode(productType, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.trade_getplatforms_uri), productType);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}

	/**
	 * Fetches data on all products that match the supplied search criteria. 
	 * @param ctx
	 * @param msgId
	 * @param searchTerm
	 */
	public static void SearchProductsTypeAhead(
					Context ctx,
					String msgId,
					String searchTerm)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		String encSearchTerm = searchTerm.trim();
		
		try
		{
			encSearchTerm = URLEncoder.encode(encSearchTerm, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		String uriPath = String.format(ctx.getString(R.string.product_search_typeahead_uri),encSearchTerm);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}
	
	/**
	 * Fetches data on all trade products that match the supplied search criteria. 
	 * @param ctx
	 * @param msgId
	 * @param productType
	 * @param searchTerm
	 */
	public static void SearchTradeProductsTypeAhead(
					Context ctx,
					String msgId,
					String productType,
					String searchTerm)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		String encSearchTerm = searchTerm.trim();
		
		try
		{
			encSearchTerm = URLEncoder.encode(encSearchTerm, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		try
		{
			if (productType != null)
				productType = URLEncoder.encode(productType, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		String uriPath = String.format(ctx.getString(R.string.trade_search_keyword_uri),
				productType,"0","20",encSearchTerm);
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}
	
	/**
	 * Searches for a product 
	 * @param ctx
	 * @param msgId
	 * @param includeFilterOptions
	 * @param includeSearchResults
	 * @param searchTerm
	 * @param filters
	 * @param offset
	 * @param resultsPerPage
	 * @param sortBy
	 * @param sortDirection
	 * @param searchMode
	 */
	public static void SearchProducts(
					Context ctx,
					String msgId,
					boolean includeFilterOptions,
					boolean includeSearchResults,
					String searchTerm,
					String[] filters,
					int offset, 
					int resultsPerPage,
					String sortBy,
					String sortDirection,
					String searchMode)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		String encSearchTerm = searchTerm.trim();
		try
		{
			encSearchTerm = URLEncoder.encode(encSearchTerm, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		String tempStrFil = "";
		for (String fil : filters)
			tempStrFil += (fil + " ");
		
		tempStrFil = tempStrFil.trim();
		String encStrFil = tempStrFil;
		try
		{
			encStrFil = URLEncoder.encode(tempStrFil, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		String uriPath = String.format(ctx.getString(R.string.product_search_uri),
				String.valueOf(includeFilterOptions),
				String.valueOf(includeSearchResults));
		
		if (encSearchTerm != null && encSearchTerm.length() != 0)
			uriPath += "&search=" + encSearchTerm;
		
		if (encStrFil != null && encStrFil.length() != 0)
			uriPath += "&filter=" + encStrFil;
		
		if (offset >= 0)
			uriPath += "&offset=" + offset;
		
		if (resultsPerPage >= 0)
			uriPath += "&resultsPerPage=" + resultsPerPage;
		
		if (sortBy != null && sortBy.length() != 0)
			uriPath += "&sortBy=" + sortBy;
		
		if (sortDirection != null && sortDirection.length() != 0)
			uriPath += "&sortDirection=" + sortDirection;
		
		if (searchMode != null && searchMode.length() != 0)
			uriPath += "&searchMode=" + searchMode;
		
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}
	
	/**
	 * Searches for a trade product. 
	 * @param ctx
	 * @param msgId
	 * @param productType
	 * @param searchTerm
	 * @param platform
	 * @param platformRollup
	 * @param deviceFamily
	 * @param deviceCategory
	 * @param offset
	 * @param resultsPerPage
	 * @param upcSearch
	 */
	public static void SearchTradeProducts(
					Context ctx,
					String msgId,
					String productType,
					String searchTerm,
					String platform,
					String platformRollup,
					String deviceFamily,
					String deviceCategory,
					int offset, 
					int resultsPerPage,
					boolean upcSearch)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		
		AddJsonHeaders(headerKeys, headerValues);
		RemoveAuthHeader(headerKeys, headerValues);
		
		String encSearchTerm = searchTerm;
		String uriPath = "";
		
		if (searchTerm != null && searchTerm.length() != 0)
		{
			encSearchTerm = (searchTerm == null) ? "" : searchTerm.trim();
			try
			{
				encSearchTerm = URLEncoder.encode(encSearchTerm, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			uriPath = String.format(
					upcSearch ? ctx.getString(R.string.trade_search_upc_uri) : ctx.getString(R.string.trade_search_keyword_uri),
					productType,
					String.valueOf(offset),
					String.valueOf(resultsPerPage),
					encSearchTerm);
		}
		else
		{
			uriPath = String.format(ctx.getString(R.string.trade_search_nokeyword_uri),
					productType,
					String.valueOf(offset),
					String.valueOf(resultsPerPage));
		}
	
		try
		{
			if (platform != null)
				platform = URLEncoder.encode(platform, "UTF-8");
			if (platformRollup != null)
				platformRollup = URLEncoder.encode(platformRollup, "UTF-8");
			if (deviceFamily != null)
				deviceFamily = URLEncoder.encode(deviceFamily, "UTF-8");
			if (deviceCategory != null)
				deviceCategory = URLEncoder.encode(deviceCategory, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
		}
		
		if (platform != null && platform.length()!=0)
		{
			uriPath += "&platform="+platform;
		}
		if (platformRollup != null && platformRollup.length()!=0)
		{
			uriPath += "&platformRollup="+platformRollup;
		}
		if (deviceFamily != null && deviceFamily.length()!=0)
		{
			uriPath += "&deviceFamily="+deviceFamily;
		}
		if (deviceCategory != null && deviceCategory.length()!=0)
		{
			uriPath += "&deviceCategory="+deviceCategory;
		}
		Intent i = BuildBaseIntent(ctx, msgId, 0, uriPath, headerKeys, headerValues, "", false);
		ctx.startService(i);
	}

	/**
	 * Searches for a store by supplying a zip code.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param zipCode
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void SearchStoresByZipCode(
			Context ctx, 
			String msgId, 
			String zipCode, 
			int offset, 
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.store_searchbyzip_uri), zipCode);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Searches for a store by supplying latitude and longitude.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param latitude
	 * @param longitude
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void SearchStoresByLatitudeLongitude(
			Context ctx, 
			String msgId, 
			double latitude, 
			double longitude, 
			int offset, 
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.store_searchbylatlon_uri), String.valueOf(latitude), String.valueOf(longitude));
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Fetches the Privacy Policy.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void GetPrivacyPolicy(
			Context ctx, 
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddHtmlOrXmlHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.privacy_policy_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Fetches the Terms and Conditions.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void GetTermsAndConditions(
			Context ctx, 
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddHtmlOrXmlHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.terms_and_conditions_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Fetches a detailed product object for a product id.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param productId
	 */
	public static void GetProductDetail(
			Context ctx, 
			String msgId, 
			String productId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.product_detail_uri), productId);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Clears out product detail cached data.
	 * 
	 * @param ctx
	 * @param productId
	 */
	public static void GetProductDetailClearCache(
			Context ctx, 
			String productId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.product_detail_uri), productId);
		String cacheKey = ResourceService.makeRestResourceCacheKey(ctx.getString(R.string.base_uri)+uriPath, headerKeys, headerValues);
		ResourceCache.clearRestResourceCaseInsensitive(cacheKey);
	}
	
	/**
	 * Checks if a product is available by latitude and longitude.  Fires an intent.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param productId
	 * @param latitude
	 * @param longitude
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void CheckProductAvailabilityByLatitudeLongitude(
			Context ctx,
			String msgId,
			String productId,
			double latitude,
			double longitude,
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);

		String latStr = String.valueOf(latitude).trim();
		String lonStr = String.valueOf(longitude).trim();
		try
		{
			latStr = URLEncoder.encode(latStr, "UTF-8");
			lonStr = URLEncoder.encode(lonStr, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		String uriPath = String.format(
				ctx.getString(R.string.product_availabilitybylatlon_uri), 
				productId, 
				latStr, 
				lonStr);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Checks if a product is available by zip code.  Fires an intent.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param productId
	 * @param zipCode
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void CheckProductAvailabilityByZipCode(
			Context ctx,
			String msgId,
			String productId,
			String zipCode,
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(
				ctx.getString(R.string.product_availabilitybyzip_uri), productId, zipCode);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	public static void GetDigitalProducts(
			Context ctx,
			String msgId,
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.digital_products_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}

	/**
	 * Fetches a list of pre-orders.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetPreorders(
			Context ctx,
			String msgId, 
			int offset, 
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.preorders_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Fetches a list of offers.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetOffers(
			Context ctx,
			String msgId, 
			int offset, 
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.offers_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Fetches a list of trades in the cart.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void GetTrades(
			Context ctx,
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.trades_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Attempts to delete selected items from the trade cart.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param tradeQuoteIds
	 */
	public static void DeleteTrades(
			Context ctx,
			String msgId, 
			String[] tradeQuoteIds)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.deletetrade_uri);
		for (int i =0; i < tradeQuoteIds.length; ++i)
		{
			if (tradeQuoteIds[i] == null || tradeQuoteIds[i].length() == 0)
				continue;
			
			uriPath += tradeQuoteIds[i];
			if (i != (tradeQuoteIds.length - 1))
				uriPath += ",";
		}

		String jsonRequest = "";
		Intent i = BuildBaseIntent(ctx, msgId, 2, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	/**
	 * Refreshes the selected items in the trade cart.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param tradeQuoteIds
	 */
	public static void RefreshTrades(
			Context ctx,
			String msgId, 
			String[] tradeQuoteIds)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.refreshtrade_uri);
		for (int i =0; i < tradeQuoteIds.length; ++i)
		{
			if (tradeQuoteIds[i] == null || tradeQuoteIds[i].length() == 0)
				continue;
			
			uriPath += tradeQuoteIds[i];
			if (i != (tradeQuoteIds.length - 1))
				uriPath += ",";
		}

		String jsonRequest = "";
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}

	/**
	 * Saves a trade.
	 * @param ctx
	 * @param msgId
	 * @param questionAnswers
	 * @param sku
	 * @param credit
	 * @param cash
	 * @param proCredit
	 * @param proCash
	 */
	public static void SaveTrade(
					Context ctx,
					String msgId, 
					ArrayList<Trade.QuestionAnswer> questionAnswers,
					String sku, 
					float credit, 
					float cash, 
					float proCredit, 
					float proCash)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		headerKeys.add("X-SKU");
		headerValues.add(sku);
		headerKeys.add("X-Associated-Store-Number");
		headerValues.add("0");
		headerKeys.add("X-Credit-Amount");
		headerValues.add(String.valueOf(credit));
		headerKeys.add("X-Cash-Amount");
		headerValues.add(String.valueOf(cash));
		headerKeys.add("X-Pur-Credit-Amount");
		headerValues.add(String.valueOf(proCredit));
		headerKeys.add("X-Pur-Cash-Amount");
		headerValues.add(String.valueOf(proCash));
		
		String uriPath = ctx.getString(R.string.savetrade_uri);
		
		String jsonRequest = "{\"Questions\":";
		if (questionAnswers == null || questionAnswers.size() == 0)
		{
			jsonRequest += "null}";
		}
		else
		{
			jsonRequest += "[";
			for (int i = 0; i < questionAnswers.size(); ++i)
			{
				Trade.QuestionAnswer qa = questionAnswers.get(i);
				jsonRequest += qa.toString();
				if (i != (questionAnswers.size() - 1))
					jsonRequest += ",";
			}
			jsonRequest += "]}";
		}
		
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	/**
	 * Fetches a users card activity.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetCardActivity(
			Context ctx,
			String msgId, 
			int offset, 
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.card_activity_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}
	
	/**
	 * Fetches the Rewards History.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param offset
	 * @param resultsPerPage
	 */
	public static void GetRewardsHistory(
			Context ctx,
			String msgId,
			
			int offset,
			int resultsPerPage)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddPagingHeaders(headerKeys, headerValues, offset, resultsPerPage);
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.rewards_history_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				false));
	}

	/**
	 * Fetches the Store Credit.
	 * @param ctx
	 * @param msgId
	 * @param cardNumber
	 */
	public static void GetStoreCredit(
					Context ctx,
					String msgId, 
					String cardNumber)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		headerKeys.add("x-card-number");
		headerValues.add(cardNumber);
		
		String uriPath = ctx.getString(R.string.store_credit_uri);
		ctx.startService(BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true));
	}
	
	/**
	 * Fetches the home banners details.
	 * 
	 * @param ctx
	 * @param msgId
	 */
	public static void GetHomeBanners(
			Context ctx,
			String msgId)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = ctx.getString(R.string.home_banners_uri);
		Intent i = BuildBaseIntent(
				ctx, 
				msgId, 
				0, 
				uriPath, 
				headerKeys, 
				headerValues, 
				"", 
				true);
		i.putExtra("baseurlpath", ctx.getString(R.string.base_uri_mobilebeta));
		ctx.startService(i);
	}
	
	/**
	 * Check In At Store.
	 * @param ctx
	 * @param msgId
	 * @param storeNumber
	 * @param latitude
	 * @param longitude
	 */
	public static void CheckInAtStore(
					Context ctx,
					String msgId, 
					String storeNumber,
					double latitude, 
					double longitude)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String latStr = String.valueOf(latitude).trim();
		String lonStr = String.valueOf(longitude).trim();
		
		Calendar c = Calendar.getInstance();
		int offsetInMinutes = c.getTimeZone().getOffset(c.getTimeInMillis()) / 60000;
		String strOffsetInMinutes = String.valueOf(offsetInMinutes);
		
		try
		{
			latStr = URLEncoder.encode(latStr, "UTF-8");
			lonStr = URLEncoder.encode(lonStr, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		String uriPath = String.format(ctx.getString(R.string.check_in_uri), storeNumber);
		String jsonRequest = String.format("{\"Latitude\":%1$s,\"Longitude\":%2$s,\"TimezoneOffsetInMinutes\":%3$s}", latStr, lonStr, strOffsetInMinutes);
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	/**
	 * Hold a Product.
	 * @param ctx
	 * @param msgId
	 * @param sku
	 * @param emailAddress
	 * @param firstName
	 * @param lastName
	 * @param phoneNumber
	 * @param quantity
	 * @param storeNumber
	 */
	public static void HoldProduct(
					Context ctx,
					String msgId, 
					String sku,
					String emailAddress, 
					String firstName, 
					String lastName, 
					String phoneNumber, 
					int quantity, 
					String storeNumber)
	{
		ArrayList<String> headerKeys = new ArrayList<String>();
		ArrayList<String> headerValues = new ArrayList<String>();
		AddJsonHeaders(headerKeys, headerValues);
		
		String uriPath = String.format(ctx.getString(R.string.hold_product_uri), sku);
		String jsonRequest = String.format(
				"{\"EmailAddress\":\"%1$s\",\"FirstName\":\"%2$s\",\"LastName\":\"%3$s\",\"PhoneNumber\":\"%4$s\",\"Quantity\":%5$s,\"StoreNumbers\":[%6$s]}", 
				emailAddress, firstName, lastName, phoneNumber, String.valueOf(quantity), storeNumber);
		Intent i = BuildBaseIntent(ctx, msgId, 1, uriPath, headerKeys, headerValues, jsonRequest, true);
		ctx.startService(i);
	}
	
	/**
	 * Builds the Intent that launches ResourceService for a request.
	 * 
	 * @param ctx
	 * @param msgId
	 * @param restVerb
	 * @param uriPath
	 * @param headerKeys
	 * @param headerValues
	 * @param jsonRequest
	 * @param ignoreCacheBoolean
	 */
	private static Intent BuildBaseIntent(
			Context ctx, 
			String msgId, 
			int restVerb, 
			String uriPath,
			ArrayList<String> headerKeys,
			ArrayList<String> headerValues,
			String jsonRequest,
			boolean ignoreCacheBoolean)
	{
		Intent intent = new Intent(ctx, ResourceService.class);
		intent.putExtra("verb", restVerb);
		intent.putExtra("urlpath", uriPath);
		intent.putExtra("jsonRequest", jsonRequest);
		intent.putExtra("lifespan", ctx.getString(R.string.rest_resource_cache_lifetime));
		intent.putExtra("msgId", msgId);
		intent.putStringArrayListExtra("headerKeys", headerKeys);
		intent.putStringArrayListExtra("headerValues", headerValues);
		intent.putExtra("ignoreBoolean", ignoreCacheBoolean);
		
		return intent;
	}
	
	/**
	 * Adds the x-range header; the page number is derived from offset and page size.
	 * 
	 * @param headerKeys
	 * @param headerValues
	 * @param offset
	 * @param resultsPerPage
	 */
	private static void AddPagingHeaders(ArrayList<String> headerKeys, ArrayList<String> headerValues, int offset, int resultsPerPage)
	{
		headerKeys.add("x-range");
		if (resultsPerPage == 0)
		{
			String pagingStr = "page=1,size=1";
			headerValues.add(pagingStr);
		}
		else
		{
			String pagingStr = "page=" + ((offset/resultsPerPage)+1) + ",size=" + resultsPerPage;
			headerValues.add(pagingStr);
		}
	}
	
	private static void AddLoginHeaders(ArrayList<String> headerKeys, ArrayList<String> headerValues, String username, String password)
	{
		headerKeys.add("Accept");
		headerKeys.add("Accept-Charset");
		headerKeys.add("Authorization");
		headerKeys.add("x-developer-key");
		headerKeys.add("x-device");
		
		String pair = username + ":" + password;
		headerValues.add("application/json; charset=utf-8");
		headerValues.add("utf-8");
		headerValues.add(String.format("Basic %s", Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP)));
		headerValues.add(App.getAppDeveloperKey());
		headerValues.add(App.getDeviceId_2());
	}
	
	private static void AddHtmlOrXmlHeaders(ArrayList<String> headerKeys, ArrayList<String> headerValues)
	{
		AddCommonHeaders(headerKeys, headerValues);
		
		headerKeys.add("Accept-Charset");
		
		headerValues.add("utf-8");
	}
	
	private static void AddJsonHeaders(ArrayList<String> headerKeys, ArrayList<String> headerValues)
	{
		AddCommonHeaders(headerKeys, headerValues);
		
		headerKeys.add("Accept");
		headerKeys.add("Accept-Charset");
		headerKeys.add("Content-Type");
		
		headerValues.add("application/json; charset=utf-8");
		headerValues.add("utf-8");
		headerValues.add("application/json");
	}
	
	/**
	 * Adds the authorization (empty when there is no token), developer key and device headers.
	 * 
	 * @param headerKeys
	 * @param headerValues
	 */
	private static void AddCommonHeaders(ArrayList<String> headerKeys, ArrayList<String> headerValues)
	{
		String tok = App.getUser_2().getMainToken();
		
		headerKeys.add("Authorization");
		headerKeys.add("x-developer-key");
		headerKeys.add("x-device");
		
		if (tok == null || tok.length() == 0)
		{
			headerValues.add("");
		}
		else
		{
			headerValues.add(String.format("GS %s", Base64.encodeToString(tok.getBytes(), Base64.NO_WRAP)));
		}
		headerValues.add(App.getAppDeveloperKey());
		headerValues.add(App.getDeviceId_2());
	}
	
	private static void RemoveAuthHeader(ArrayList<String> headerKeys, ArrayList<String> headerValues)
	{
		for (int i = headerKeys.size()-1; i >=0; --i)
		{
			if (headerKeys.get(i).equalsIgnoreCase("Authorization"))
			{
				headerKeys.remove(i);
				headerValues.remove(i);
			}
		}
	}
}
