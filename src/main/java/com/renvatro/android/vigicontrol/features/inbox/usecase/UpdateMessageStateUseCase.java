/*
 * Sends one message's state to the server through markMessageAsRead, with the entity's id and the
 * entity itself. setMessageEntity must be called before the use case runs, because
 * createObservableUseCase reads the stored entity.
 */
package com.renvatro.android.vigicontrol.features.inbox.usecase;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.base.UseCase;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;
import com.renvatro.android.vigicontrol.networking.retrofit.MessageService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

public class UpdateMessageStateUseCase extends UseCase<JsonObject> {

	private MessageService messageService;
	/**
	 * Null until setMessageEntity is called; it keeps whatever entity was set last.
	 */
	private MessageEntity messageEntity;

	public UpdateMessageStateUseCase(Scheduler threadExecutor, Scheduler postExecutionThread) {
		super(threadExecutor, postExecutionThread);
		messageService = ServiceGenerator.getMessageService();
	}

	@Override
	protected Observable<JsonObject> createObservableUseCase() {
		// The entity is passed with whatever status and dates it holds at this moment, such as
		// those set by setStatus or setCurrentDate.
		return messageService.markMessageAsRead(
				messageEntity.getId(),
				messageEntity,
				System.currentTimeMillis());
	}

	public void setMessageEntity(MessageEntity messageEntity) {
		this.messageEntity = messageEntity;
	}
}
