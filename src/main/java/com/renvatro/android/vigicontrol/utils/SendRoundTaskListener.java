package com.renvatro.android.vigicontrol.utils;

/**
 * Listener para saber cuantos checkpoint han sido enviados
 * 
 */
public interface SendRoundTaskListener {
	abstract void onSendProgress(int checkpointNumber);

	/**
	 * lastCheckpoint is the index of the first checkpoint not yet sent.
	 */
	abstract void onSendFinished(boolean success, String roundId, String roundName, int lastCheckpoint);
}
