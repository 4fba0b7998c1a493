/*
 * Concrete JSON wrapper through which a single question-answer object's fields are read.
 */
package com.cytavan.powerup;

import org.json.JSONObject;

class QuestionAnswerModel extends JsonWrapperModel {
	
	QuestionAnswerModel(JSONObject... jsonObjects) {
		super(jsonObjects);
	}
}
