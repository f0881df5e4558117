/*
 * Holds one inbox message as Gson maps it from the server's JSON, and lets it pass between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel read and write the same
 * fields in the same order. The alarm name and event id are parsed lazily from the JSON text in
 * customdata and then kept. setCurrentDate saves the original creation text in dateBackup and
 * rewrites both dates. getParsedDateCreated reads dateBackup first, so the friendly date still
 * works after that rewrite.
 */
package com.renvatro.android.vigicontrol.features.inbox.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageEntity implements Parcelable {

	//mensaje leido
	public final static String STATUS_READ = "1";

	//mensaje archivado
	public final static String STATUS_ARCHIVED = "2";

	/**
	 * Each SerializedName string is the JSON key Gson matches, so a Java field name can differ
	 * from its key, as cuentaid does from CuentaID.
	 */
	@SerializedName("Status")
	private String status;

	@SerializedName("rxt_nspsms")
	private String rxtNspsms;

	@SerializedName("FromId")
	private String fromId;

	@SerializedName("CuentaID")
	private String cuentaid;

	@SerializedName("DateCreated")
	private String dateCreated;

	@SerializedName("Customdata")
	private String customdata;

	@SerializedName("EventoID")
	private String enventoid;

	@SerializedName("DateReadIso")
	private String dateReadIso;

	@SerializedName("Name")
	private String name;

	@SerializedName("DateRead")
	private String dateRead;

	@SerializedName("ToId")
	private String toId;

	@SerializedName("RowNumber")
	private String rowNumber;

	@SerializedName("FromName")
	private String fromName;

	@SerializedName("FromTypeId")
	private String fromTypeId;

	@SerializedName("DateCreatedIso")
	private String dateCreatedIso;

	@SerializedName("rxt_nspip")
	private String rxtNspip;

	@SerializedName("Id")
	private String id;

	@SerializedName("ToTypeId")
	private String toTypeId;

	@SerializedName("Body")
	private String body;

	@SerializedName("MessageType")
	private String messageType;

	@SerializedName("ToName")
	private String toName;

	/**
	 * With no SerializedName, Gson can only fill this from a JSON key with the same name;
	 * otherwise getAlarmName fills it from customdata.
	 */
	private String alarmName; //nombre de la alarma (generado por la aplicacion)

	private String eventId; //id del evento (generado por la aplicacion)

	/**
	 * A local selection flag that does not come from the server; it travels through the Parcel as
	 * one byte.
	 */
	private boolean isSelected = false;

	/**
	 * Empty until setCurrentDate copies the original dateCreated text here. It is not written to
	 * the Parcel.
	 */
	private String dateBackup;

	/**
	 * Reads must stay in exactly the order writeToParcel writes, because a Parcel has no field
	 * names; any shift gives each later field the wrong value. Any nonzero byte becomes true.
	 */
	protected MessageEntity(Parcel in) {
		status = in.readString();
		rxtNspsms = in.readString();
		fromId = in.readString();
		cuentaid = in.readString();
		dateCreated = in.readString();
		customdata = in.readString();
		enventoid = in.readString();
		dateReadIso = in.readString();
		name = in.readString();
		dateRead = in.readString();
		toId = in.readString();
		rowNumber = in.readString();
		fromName = in.readString();
		fromTypeId = in.readString();
		dateCreatedIso = in.readString();
		rxtNspip = in.readString();
		id = in.readString();
		toTypeId = in.readString();
		body = in.readString();
		messageType = in.readString();
		toName = in.readString();
		isSelected = in.readByte() != 0;
		alarmName = in.readString();
		eventId = in.readString();
	}

	/**
	 * Keep this order matched to the Parcel constructor; a new field must be added at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeString(rxtNspsms);
		dest.writeString(fromId);
		dest.writeString(cuentaid);
		dest.writeString(dateCreated);
		dest.writeString(customdata);
		dest.writeString(enventoid);
		dest.writeString(dateReadIso);
		dest.writeString(name);
		dest.writeString(dateRead);
		dest.writeString(toId);
		dest.writeString(rowNumber);
		dest.writeString(fromName);
		dest.writeString(fromTypeId);
		dest.writeString(dateCreatedIso);
		dest.writeString(rxtNspip);
		dest.writeString(id);
		dest.writeString(toTypeId);
		dest.writeString(body);
		dest.writeString(messageType);
		dest.writeString(toName);
		dest.writeByte((byte) (isSelected ? 1 : 0));
		dest.writeString(alarmName);
		dest.writeString(eventId);
	}

	/**
	 * Zero declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this static field by name to rebuild instances from a Parcel.
	 */
	public static final Creator<MessageEntity> CREATOR = new Creator<MessageEntity>() {
		@Override
		public MessageEntity createFromParcel(Parcel in) {
			return new MessageEntity(in);
		}

		@Override
		public MessageEntity[] newArray(int size) {
			return new MessageEntity[size];
		}
	};

	/**
	 * Parses a month/day/year text with a 12-hour clock and an AM/PM marker in the US locale. If
	 * the text does not match the pattern, the current time is returned instead.
	 */
	private Date getParsedDateCreated() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);
		Date dateMessage;
		Date date = new Date();

		try {
			// The backup is preferred because, after setCurrentDate, dateCreated holds the
			// /Date(...)/ form, which this pattern cannot parse.
			if (dateBackup != null) dateMessage = simpleDateFormat.parse(dateBackup);
			else dateMessage = simpleDateFormat.parse(dateCreated);

		} catch (ParseException e) {
			dateMessage = date;
		}

		return dateMessage;
	}

	/**
	 * Reformats the creation instant as day/month/year with a 24-hour clock, and returns an empty
	 * string if formatting throws.
	 */
	public String getFriendlyDateCreated() {
		String date = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

		try {
			date = simpleDateFormat.format(getParsedDateCreated());
		} catch (Exception ignored) {
		}

		return date;
	}

	public Boolean getRead() {
		// Archived messages count as read, so only a status other than "1" or "2" marks a message
		// unread.
		return status.equals(STATUS_READ) || status.equals(STATUS_ARCHIVED);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	/**
	 * Parses customdata once, when alarmName is null or empty, and keeps the cod_cdescripcion
	 * value. If customdata is null or empty, the stored alarmName comes back unchanged. Nothing is
	 * caught here, so malformed JSON or a missing key throws to the caller.
	 */
	public String getAlarmName() {
		if (alarmName == null || alarmName.equals("")) {
			if (this.customdata != null && !this.customdata.equals("")) {
				JsonObject object = new JsonParser().parse(this.customdata).getAsJsonObject();
				alarmName = object.get("cod_cdescripcion").getAsString();
			}
		}

		return alarmName;
	}

	/**
	 * Reescribe las fechas en formato /Date(...)/: la de creacion con la fecha original
	 * y la de lectura con la actual
	 */
	public void setCurrentDate() {
		// Takes the creation instant from the original text, or from the backup if there is one.
		Date today = getParsedDateCreated();
		Date dReaded = new Date();
		// Epoch milliseconds plus a fixed "-0300" suffix; for example, 1000 ms becomes
		// "/Date(1000-0300)/" on the next lines.
		String utcDateCreated = today.getTime() + "-0300";
		String utcDateRead = dReaded.getTime() + "-0300";
		// The original text must be saved before the next line overwrites it; without it,
		// getParsedDateCreated would fail on the new form and fall back to the current time.
		dateBackup = dateCreated;
		dateCreated = "/Date(" + utcDateCreated + ")/";
		dateRead = "/Date(" + utcDateRead + ")/";
	}

	/**
	 * Reads rec_iid from customdata in the same lazy way, but only a null eventId triggers
	 * parsing, so an empty string is returned as it is.
	 */
	public String getEventId() {
		if (eventId == null) {
			if (customdata != null && !customdata.equals("")) {
				JsonObject object = new JsonParser().parse(this.customdata).getAsJsonObject();

				if (object != null) {
					eventId = object.get("rec_iid").getAsString();
				}
			}
		}

		return eventId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setRxtNspsms(String rxtNspsms) {
		this.rxtNspsms = rxtNspsms;
	}

	public String getRxtNspsms() {
		return rxtNspsms;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setCuentaid(String cuentaid) {
		this.cuentaid = cuentaid;
	}

	public String getCuentaid() {
		return cuentaid;
	}

	/**
	 * getFriendlyDateCreated can only parse text in the month/day/year 12-hour AM/PM form; other
	 * text shows as the current time.
	 */
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setCustomdata(String customdata) {
		this.customdata = customdata;
	}

	public String getCustomdata() {
		return customdata;
	}

	public void setEnventoid(String enventoid) {
		this.enventoid = enventoid;
	}

	public String getEnventoid() {
		return enventoid;
	}

	public void setDateReadIso(String dateReadIso) {
		this.dateReadIso = dateReadIso;
	}

	public String getDateReadIso() {
		return dateReadIso;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDateRead(String dateRead) {
		this.dateRead = dateRead;
	}

	public String getDateRead() {
		return dateRead;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getToId() {
		return toId;
	}

	public void setRowNumber(String rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getRowNumber() {
		return rowNumber;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromTypeId(String fromTypeId) {
		this.fromTypeId = fromTypeId;
	}

	public String getFromTypeId() {
		return fromTypeId;
	}

	public void setDateCreatedIso(String dateCreatedIso) {
		this.dateCreatedIso = dateCreatedIso;
	}

	public String getDateCreatedIso() {
		return dateCreatedIso;
	}

	public void setRxtNspip(String rxtNspip) {
		this.rxtNspip = rxtNspip;
	}

	public String getRxtNspip() {
		return rxtNspip;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setToTypeId(String toTypeId) {
		this.toTypeId = toTypeId;
	}

	public String getToTypeId() {
		return toTypeId;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getToName() {
		return toName;
	}

	/**
	 * Lists only the server-mapped fields; alarmName, eventId, isSelected and dateBackup are left
	 * out.
	 */
	@Override
	public String toString() {
		return "Test{" +
				"status = '" + status + '\'' +
				",rxt_nspsms = '" + rxtNspsms + '\'' +
				",fromId = '" + fromId + '\'' +
				",cuentaid = '" + cuentaid + '\'' +
				",dateCreated = '" + dateCreated + '\'' +
				",customdata = '" + customdata + '\'' +
				",enventoid = '" + enventoid + '\'' +
				",dateReadIso = '" + dateReadIso + '\'' +
				",name = '" + name + '\'' +
				",dateRead = '" + dateRead + '\'' +
				",toId = '" + toId + '\'' +
				",rowNumber = '" + rowNumber + '\'' +
				",fromName = '" + fromName + '\'' +
				",fromTypeId = '" + fromTypeId + '\'' +
				",dateCreatedIso = '" + dateCreatedIso + '\'' +
				",rxt_nspip = '" + rxtNspip + '\'' +
				",id = '" + id + '\'' +
				",toTypeId = '" + toTypeId + '\'' +
				",body = '" + body + '\'' +
				",messageType = '" + messageType + '\'' +
				",toName = '" + toName + '\'' +
				"}";
	}
}
