/*
 * Fetches the signed-in user's inbox and turns the response into a list of MessageEntity. When the
 * UseCase base runs createObservableUseCase, it reads the user id from shared preferences and
 * builds a JSON filter. It calls the message service and maps the response's "rows" array through
 * Gson.
 */
package com.renvatro.android.vigicontrol.features.inbox.usecase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.vigicontrol.features.base.UseCase;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;
import com.renvatro.android.vigicontrol.networking.retrofit.MessageService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

import java.lang.reflect.Type;
import java.util.List;

public class GetInboxMessagesUseCase extends UseCase<List<MessageEntity>> {

	private MessageService messageService;

	public GetInboxMessagesUseCase(Scheduler threadExecutor, Scheduler postExecutionThread) {
		super(threadExecutor, postExecutionThread);
		messageService = ServiceGenerator.getMessageService();
	}

	@Override
	protected Observable<List<MessageEntity>> createObservableUseCase() {
		String userId = SharedPreferencesRepository.getUsuIdkey();
		return getInboxRequest(userId);
	}

	private Observable<List<MessageEntity>> getInboxRequest(String userid) {
		// A JSON array of property/value conditions: a fixed recipient type, the user as
		// recipient, and Status:NOT "2", which leaves out archived messages (STATUS_ARCHIVED).
		String filter = "[" +
				"{\"property\":\"ToTypeId\",\"value\":\"3013\"}," +
				"{\"property\":\"ToId\",\"value\":\"" + userid + "\"}, " +
				"{\"property\":\"Status:NOT\",\"value\":\"2\"}]";

		return messageService
				.getInboxMessages(
						filter,
						System.currentTimeMillis())
				.map(jsonObject -> {
					JsonArray jsonArray = jsonObject.getAsJsonArray("rows");
					// A response without "rows" yields an empty list instead of null.
					if (jsonArray == null) {
						jsonArray = new JsonArray();
					}
					Gson gson = new Gson();
					// The anonymous TypeToken subclass keeps the generic List<MessageEntity> type
					// so Gson builds MessageEntity elements.
					Type listType = new TypeToken<List<MessageEntity>>() {
					}.getType();
					List<MessageEntity> messageEntities = gson.fromJson(jsonArray, listType);
					for (MessageEntity messageEntity : messageEntities
					) {
						if (messageEntity.getStatus().equals(""))
							messageEntity.getStatus();
					}
					return messageEntities;
				});
	}
}
