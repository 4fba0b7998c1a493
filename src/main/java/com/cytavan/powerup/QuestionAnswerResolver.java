/*
 * Converts one JSON object from a trade's question-answer list into a Trade.QuestionAnswer. It
 * reads the nested text of QuestionId and Answer through a temporary QuestionAnswerModel, and
 * throws an unchecked exception for non-objects or blank ids.
 */
package com.cytavan.powerup;

import org.json.JSONObject;

class QuestionAnswerResolver implements JsonWrapperModel.ValueResolver {
	
	@Override
	public Object resolveValue(Object unresolvedValue) {
		if(!(unresolvedValue instanceof JSONObject)) {
			throw new RuntimeException();
		}
		JSONObject jsonObj = (JSONObject)unresolvedValue;
		JsonWrapperModel tmpMdl = new QuestionAnswerModel(jsonObj);
		String questionId = tmpMdl.getString(new String[] {"QuestionId:::#text"});
		if(questionId == null || questionId.length() == 0) {
			throw new RuntimeException();
		}
		boolean answer = tmpMdl.getBoolean(new String[] {"Answer:::#text"});
		return new Trade.QuestionAnswer(questionId, answer);
	}
	
}
