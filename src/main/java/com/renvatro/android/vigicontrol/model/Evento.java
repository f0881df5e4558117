/*
 * Holds one event row read from JSON by Gson, with text fields mapped by @SerializedName. It turns
 * the stored date text into a Date or a day label using a shared formatter, and turns the stored
 * decimal colour values into ints. The timestamp constructor builds rows that only carry a date
 * and a header flag.
 */
package com.renvatro.android.vigicontrol.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Evento {

    // Record model


    @SerializedName("rxt_cEvento")
    String codigo;
    @SerializedName("rec_tfechahora")
    String fechaHora;
    @SerializedName("usu_cnombre")
    String usuario;
    @SerializedName("cod_cdescripcion")
    String descripcion;
    @SerializedName("cod_ncolor")
    String backgroundColor;
    @SerializedName("cod_ncolorletra")
    String textColor;
    @SerializedName("gps_rLatitud")
    String latitud;
    @SerializedName("gps_rLongitud")
    String longitud;
    @SerializedName("zon_cdescripcion")
    String zona;
    @SerializedName("_Puerto")
    String puerto;
    @SerializedName("_Origen")
    String origen;
    @SerializedName("_tfechahoraOffset")
    String fechaHoraOffset;

    /**
     * A primitive int, so it stays 0 when the JSON has no such key.
     */
    @SerializedName("cod_nWebCliente")
    int webCliente;

    @SerializedName("usuario_cnombre")
    String usuarioNombre;


    /**
     * Parses and writes text with the month and day unpadded, a two-digit 12-hour hour, and an
     * AM/PM marker, using the US locale. getFechaHora, getDay and setFechaHora all share this
     * formatter.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy hh:mm:ss a",
            Locale.US);
    private static final SimpleDateFormat formatDay = new SimpleDateFormat("dd/MM/yyyy",
            Locale.US);
    boolean isHeader = false;

    /**
     * Builds a row that only has a timestamp. Every other field stays null, apart from webCliente,
     * which is 0.
     */
    public Evento(long fechaHora, boolean isHeader) {
        setFechaHora(fechaHora);
        this.isHeader = isHeader;
    }

    /**
     * The offset timestamp wins whenever it is present and non-empty; otherwise the plain
     * fechaHora text is parsed.
     */
    public Date getFechaHora() {
        if (fechaHoraOffset != null && !fechaHoraOffset.isEmpty())
            return fechaToDate(fechaHoraOffset);

        return fechaToDate(fechaHora);
    }

    /**
     * When the text does not match the pattern, the ParseException is swallowed and the current
     * time is returned rather than null.
     */
    private Date fechaToDate(String fecha) {
        Date date = new Date();
        try {
            date = (Date) format.parse(fecha);
        } catch (ParseException e) {}
        return date;
    }

    /**
     * Parses fechaHora and prints it again as day/month/year. Any failure returns an empty string.
     */
    public String getDay() {
        String date = "";
        try {
            date = formatDay.format((Date) format.parse(fechaHora));

        } catch (Exception e) {
        }
        return date;
    }


    /**
     * Stores the time as text in the same pattern, so getFechaHora and getDay can parse it back.
     * Milliseconds are dropped in the process.
     */
    public void setFechaHora(long fechaHora) {
        this.fechaHora = format.format(new Date(fechaHora));
    }

    public boolean isHeader() {
        return isHeader;

    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    /**
     * For example, the text "255" (0x0000FF) becomes 0xFF0000, which is 16711680. The top byte of
     * the result is always 0, and null or non-numeric text returns 0.
     */
    public int getBackgroundColor() {
        // Swaps the red and blue bytes of the stored color
        try {
            int i = Integer.parseInt(backgroundColor);
            int b = i >> 0 & 0xFF;
            int g = i >> 8 & 0xFF;
            int r = i >> 16 & 0xFF;
            i = r << 0 | b << 16 | g << 8;
            return i;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Swaps red and blue as getBackgroundColor does, then sets the top byte to 0xFF. The hex round
     * trip leaves the value unchanged, and subtracting 0x1000000 from a value between 0 and
     * 0xFFFFFF gives that value with 0xFF on top, as a negative int. For example, "255" becomes
     * 0xFF0000, which is 16711680, and 16711680 minus 16777216 is -65536, which is 0xFFFF0000.
     */
    public int getColorLetra() {
        try {
            int i = Integer.parseInt(textColor);
            int b = i >> 0 & 0xFF;
            int g = i >> 8 & 0xFF;
            int r = i >> 16 & 0xFF;
            i = b << 16 | g << 8 | r << 0;
            String hex = Integer.toHexString(i);
            return Integer.parseInt(hex, 16) - 0x1000000;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getZona() {
        return zona;
    }

    public String getPuerto() {
        return puerto;
    }

    public String getOrigen() {
        return origen;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getWebCliente() {
        return webCliente;
    }

    public void setWebCliente(int webCliente) {
        this.webCliente = webCliente;
    }

    public String getUsuarioNombre() {
        return usuarioNombre;
    }

    public void setUsuarioNombre(String usuarioNombre) {
        this.usuarioNombre = usuarioNombre;
    }

    /**
     * Returns usuarioNombre when it is neither null nor empty. Otherwise it falls back to usuario,
     * which may itself be null.
     */
    public String getCnombreOrUsuarioNombre() {
        if (usuarioNombre != null && !usuarioNombre.equals("")) {
            return usuarioNombre;
        }

        return usuario;
    }
}
