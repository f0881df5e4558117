package com.renvatro.android.vigicontrol.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpSyncPostStringRequest;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Tarea en segundo plano para enviar la ronda (crearla si aun no existe, crear
 * los checkpoints y sumarlos a la ronda)
 * 
 */
public class SendRoundTask extends AsyncTask<Void, Integer, Boolean> {
	String roundId;
	String roundName;
	String port;
	String ip;
	int nextCheckpointToSend = 0;
	ArrayList<RoundPosition> checkpoints;
	SendRoundTaskListener listener;
	/**
	 * Constructor: se necesita el listener al que se devolvera la informacion,
	 * el listado de checkpoints a enviar, el nombre de la ronda a crear (si no
	 * existe), el id de la ronda (si existe) y el indice del siguiente
	 * checkpoint a enviar
	 * 
	 * @param listener
	 * @param checkpoints
	 * @param roundName
	 * @param roundId
	 * @param lastCheckPoint
	 */
	public SendRoundTask(SendRoundTaskListener listener,
			ArrayList<RoundPosition> checkpoints, String roundName,
			String roundId, int lastCheckPoint) {
		this.checkpoints = checkpoints;
		this.roundName = roundName;
		this.roundId = roundId;
		nextCheckpointToSend = lastCheckPoint;
		this.listener = listener;
	}

	/**
	 * Antes de iniciar el envio, obtener datos del servidor (puerto, ip)
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the background work sees these server
		// values already set.
		port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
		ip = RenvaTroApplication.getAppContext().getIp();
	}

	/**
	 * Al terminar la tarea se pasa el resultado al listener
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null)
			listener.onSendFinished(success, roundId, roundName,
					nextCheckpointToSend);
	}

	/**
	 * En cada paso se pasa el progreso al listener
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the 1-based number of the checkpoint being sent.
		if (listener != null)
			listener.onSendProgress(values[0]);
	}

	/**
	 * Instala como fabrica SSL por defecto una que valida las cadenas de
	 * certificados con el almacen de confianza de la plataforma.
	 */
	protected static void trustAllHosts() {
		// Use the platform trust managers to validate certificate chains
		try {
			// Despite the method name, chains are checked against the platform's default trust
			// store (null KeyStore).
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			// If setup fails, the default socket factory stays as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Captured once at class load, so later changes to the default verifier do not affect
	 * DO_NOT_VERIFY.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// Despite the name, this defers to the platform hostname check.
			return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};

	/**
	 * Procedimiento: 1. Crear ronda si no existe 2. Crear checkpoint 3.
	 * Agregarlos a la ronda
	 * 
	 * En todas las operaciones se verificara la respuesta del servidor para
	 * determinar la continuacion del envio; si alguna operacion falla se
	 * detiene el envio y se conserva el indice del checkpoint pendiente
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		// An empty roundId means no round exists yet, so one is created first; roundId must not be
		// null.
		if (roundId.equals("")) {
			// si no existe ronda se crea
			try {
				String url = RenvaTroApplication.getAppContext()
						.getProtocol() + "://" + ip + ":" + port
						+ AppParams.REST_CREATE_ROUND;
				Log.d("URL CREATE ROUND", url);

				HttpSyncPostStringRequest httpPost = new HttpSyncPostStringRequest(
						url, "application/json;charset=UTF-8",
						getJsonRonda(roundName));

				String response = httpPost.execute();
				if (response != null) {
					// crear ronda
					Log.d("RESPONSE CREATE ROUND", response);
					JSONObject objRonda = new JSONObject(response);
					// The server's "Id" replaces the empty roundId, and the checkpoint loop below
					// uses it.
					roundId = objRonda.getString("Id");
				} else
					return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {

			}
		}
		// paso 2, por cada checkpoint crearlo y agregarlo a la ronda
		for (int i = nextCheckpointToSend; i < checkpoints.size(); nextCheckpointToSend = ++i) {
			// crear checkpoint
			publishProgress(i + 1);
			String cpFound = "";
			final String codigoReferencia;
			final String tipoCheckpoint;
			// Priority is QR (type "0"), then NFC ("3"), then manual id ("2"), and otherwise
			// beacon ("1"), even if the beacon value is empty.
			if (!checkpoints.get(i).getQrCode().equals("")) {
				codigoReferencia = checkpoints.get(i).getQrCode();
				tipoCheckpoint = "0";
			} else if (!checkpoints.get(i).getNfc().equals("")) {
				codigoReferencia = checkpoints.get(i).getNfc();
				tipoCheckpoint = "3";
			} else if (!checkpoints.get(i).getManualCheckpointId().equals("")) {
				codigoReferencia = checkpoints.get(i).getManualCheckpointId();
				tipoCheckpoint = "2";
			} else {
				codigoReferencia = checkpoints.get(i).getBeacon();
				tipoCheckpoint = "1";
			}
			JSONObject objCheckpoint = null;
			try {
				// Looks up an existing checkpoint by reference, type and account; the filter is
				// JSON, URL-encoded into the query.
				String searchCPUrl = RenvaTroApplication.getAppContext()
						.getProtocol()
						+ "://"
						+ ip
						+ ":"
						+ port
						+ AppParams.REST_CHECKPOINTS
						+ Uri.encode("[{\"property\":\"chp_cReference\",\"value\":\""
								+ codigoReferencia
								+ "\"},{\"property\":\"chp_nTipo\",\"value\":\""
								+ tipoCheckpoint
								+ "\"},"
								+ "{\"property\":\"cue_iid\",\"value\":"
								+ RenvaTroApplication.getAppContext()
										.getAccountId() + "}]");
				Log.d("URL SEARCH CP", searchCPUrl);

				HttpGetRequest searchCPRequest = new HttpGetRequest(searchCPUrl);
				String searchCPReponse = searchCPRequest.executeSync();
				if (searchCPReponse != null) {
					Log.d("RESPONSE SEARCH CP", searchCPReponse);
					JSONObject objCPs = new JSONObject(searchCPReponse);
					int tam = objCPs.getInt("total");
					// With several matches, only the first row is used.
					if (tam > 0) {
						// se encontro el checkpoint
						cpFound = objCPs.getJSONArray("rows").getJSONObject(0)
								.getString("chp_idKey");
						objCheckpoint = objCPs.getJSONArray("rows")
								.getJSONObject(0);
					}
					// Not found, so it is created with the recorded position and then searched
					// again to get its chp_idKey.
					if (tam == 0) {
						String urlCreateCheckpoint = RenvaTroApplication
								.getAppContext()
								.getProtocol()
								+ "://"
								+ ip
								+ ":"
								+ port
								+ AppParams.REST_CREATE_CHECKPOINT
								+ "&cue_iid="
								+ RenvaTroApplication.getAppContext()
										.getAccountId()
								+ "&chp_cReference="
								+ Uri.encode(codigoReferencia)
								+ "&chp_rLatitud="
								+ checkpoints.get(i).getLatitude()
								+ "&chp_rLongitud="
								+ checkpoints.get(i).getLongitude()
								+
								// no se tiene la info del checkpoint creado,
								// por tanto se le deja la tolerancia mas pequena
								"&chp_iTolerancia=1" + "&chp_nTipo="
								+ tipoCheckpoint + "&zon_cdescripcion="
								+ Uri.encode(checkpoints.get(i).getName())
								+ "&zon_mobservacion=";
						Log.d("URL CREATE CP", urlCreateCheckpoint);
						HttpGetRequest httpGetCheckpoint = new HttpGetRequest(
								urlCreateCheckpoint);
						String createCheckpointResponse = httpGetCheckpoint
								.executeSync();
						if (createCheckpointResponse != null) {
							// checkpoint creado
							Log.d("RESPONSE CREATE CP", createCheckpointResponse);
							// This second search filters only by reference and type, not by
							// account.
							String urlSearchCreatedCP = RenvaTroApplication
									.getAppContext()
									.getProtocol()
									+ "://"
									+ ip
									+ ":"
									+ port
									+ AppParams.REST_CHECKPOINTS
									+ Uri.encode("[{\"property\":\"chp_cReference\",\"value\":\""
											+ codigoReferencia
											+ "\"},{\"property\":\"chp_nTipo\",\"value\":\""
											+ tipoCheckpoint
											+ "\"}]");
							Log.d("URL SEARCH CREATED CP", urlSearchCreatedCP);
							HttpGetRequest searchCreatedCPRequest = new HttpGetRequest(
									urlSearchCreatedCP);
							String createdCPSearchReponse = searchCreatedCPRequest
									.executeSync();
							if (createdCPSearchReponse != null) {
								Log.d("SEARCH CREATED CP",
										createdCPSearchReponse);
								objCPs = new JSONObject(createdCPSearchReponse);
								tam = objCPs.getInt("total");
								if (tam > 0) {
									// se encontro el checkpoint
									cpFound = objCPs.getJSONArray("rows")
											.getJSONObject(0)
											.getString("chp_idKey");
								} else
									return false;
							} else
								// fail
								return false;
						} else {
							// fail
							return false;
						}
					} else if (tipoCheckpoint.equals("0")) {
						// se realiza el metodo en caso de que sea un checkpoint
						// del tipo 0
						if (objCheckpoint != null) {
							// si el checkpoint no tiene latitud se le asigna la posicion
							if ((objCheckpoint.optString("chp_rLatitud", "0")
									.equals("0"))) {
								// se actualiza el checkpoint
								String urlEditCP = RenvaTroApplication
										.getAppContext()
										.getProtocol()
										+ "://"
										+ ip
										+ ":"
										+ port
										+ AppParams.REST_CREATE_CHECKPOINT
										+ "&Id="
										+ objCheckpoint.optString("Id", "")
												.trim()
										+ "&cue_iid="
										+ RenvaTroApplication.getAppContext()
												.getAccountId()
										+ "&chp_cReference="
										+ Uri.encode(objCheckpoint.optString(
												"chp_cReference", "").trim())
										+ "&chp_rLatitud="
										+ checkpoints.get(i).getLatitude()
										+ "&chp_rLongitud="
										+ checkpoints.get(i).getLongitude()
										+ "&chp_iTolerancia="
										+ objCheckpoint
												.optString("chp_iTolerancia",
														"").trim()
										+ "&chp_nTipo="
										+ objCheckpoint.optString("chp_nTipo",
												"").trim()
										+ "&zon_cdescripcion="
										+ Uri.encode(checkpoints.get(i)
												.getName())
										+ "&zon_mobservacion="
										+ objCheckpoint.optString(
												"zon_mobservacion", "").trim();

								// el resultado de la actualizacion no se verifica
								HttpGetRequest httpGetCheckpoint = new HttpGetRequest(
										urlEditCP);
								// Only QR checkpoints whose stored latitude is missing or "0" get
								// the recorded position; the reply is ignored and sending
								// continues.
								httpGetCheckpoint.executeSync();
							}
						}
					}
				} else
					// fail
					return false;

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			// A roundId of "-1" skips adding checkpoints to a round, but each checkpoint is still
			// searched or created.
			if (!roundId.equals("-1")) {
				// agregar checkpoint a la ronda
				RoundPosition rp = checkpoints.get(i);
				rp.setId(cpFound);
				String urlAddCP = RenvaTroApplication.getAppContext()
						.getProtocol()
						+ "://"
						+ ip
						+ ":"
						+ port
						+ AppParams.REST_ADD_CHECKPOINT_TO_ROUND;
				Log.d("URL ADD CP", urlAddCP);
				// Elapsed time is measured from checkpoints[0], even when resuming from a later
				// index.
				long totalTime = checkpoints.get(i).getDate().getTime()
						- checkpoints.get(0).getDate().getTime();
				// Integer division truncates to whole minutes before rounding, e.g. 150000 ms
				// gives 2.
				HttpSyncPostStringRequest httpPost = new HttpSyncPostStringRequest(
						urlAddCP, "application/json;charset=UTF-8",
						getJsonAddCP(roundId, rp,
								Math.round(totalTime / 60000L)));
				String successResponse = httpPost.execute();
				if (successResponse != null) {
					Log.d("RESPONSE ADD CP", successResponse);
					try {
						// se valida que la respuesta sea un JSON
						new JSONObject(successResponse);
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				} else
					// fail
					return false;
			}
		}
		// Reached only when every checkpoint from the start index succeeded, so
		// nextCheckpointToSend equals checkpoints.size().
		return true;
	}

	private String getJsonRonda(String nombre) {
		JSONObject jsonObj = new JSONObject();
		try {
			// "Z" gives the offset as +HHMM or -HHMM in the device's zone.
			DateFormat df = new SimpleDateFormat("Z", Locale.getDefault());
			Date dateNow = new Date();
			String timeZone = df.format(dateNow);

			// Builds the "/Date(millis+offset)/" form, e.g. 1000 ms at -0300 gives
			// "/Date(1000-0300)/".
			String fechaInicio = "/Date(" + dateNow.getTime() + timeZone
					+ ")/";
			jsonObj.put("Name", nombre);
			jsonObj.put("cuentaId", RenvaTroApplication.getAppContext()
					.getAccountId());
			jsonObj.put("userId", "0");
			jsonObj.put("routetype", "0");
			jsonObj.put("time", "0");// minutes
			jsonObj.put("datestart", fechaInicio);
			jsonObj.put("startbeforetolerance", "0");
			jsonObj.put("startaftertolerance", "0");
			jsonObj.put("endbeforetolerance", "0");
			jsonObj.put("endaftertolerance", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	private String getJsonAddCP(String idRonda, RoundPosition checkpoint,
			int tiempo) {
		JSONObject jsonObj = new JSONObject();
		try {
			// checkpointId is the chp_idKey set on the position just before this call.
			jsonObj.put("checkpointId", checkpoint.getId());
			jsonObj.put("routeId", idRonda);
			jsonObj.put("order", "0");
			jsonObj.put("time", tiempo);
			jsonObj.put("Name", "");
			jsonObj.put("aftertolerance", "0");
			jsonObj.put("beforetolerance", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	@Override
	protected void onCancelled(Boolean result) {

	}
}
