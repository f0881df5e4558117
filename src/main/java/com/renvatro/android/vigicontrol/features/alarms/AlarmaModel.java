/*
 * Holds one alarm button's display data: id, label, fallback drawable, background colour, state
 * and optional image URL. A mutable selected flag is used when buttons show checkboxes.
 */
package com.renvatro.android.vigicontrol.features.alarms;

public class AlarmaModel {
  private int id;
  private String text;
  private int resource;
  private int color;
  /**
   * State read by the adapter; 2 shows the button greyed out and removes its touch and long-click
   * handlers.
   */
  private int estado;
  private String url;
  private boolean selected;

  public AlarmaModel(int id, String text, int resource, int color, int estado, String url) {
   this.id = id;
   this.text = text;
   this.resource = resource;
   this.color = color;
   this.estado = estado;
   this.url = url;
  }

  // Use this constructor to show selectable alarms
  public AlarmaModel(int id, String text, int resource, int color, int estado, boolean selected) {
    this.id = id;
    this.text = text;
    this.resource = resource;
    this.color = color;
    this.estado = estado;
    // This constructor leaves url null, so the adapter shows the drawable resource.
    this.selected = selected;
  }

  public int getId() { return id; }

  public String getText() { return text; }

  public int getResource() { return resource; }

  public int getColor() { return color; }

  public int getEstado() { return estado; }

  public String getUrl() { return url; }

  public boolean isSelected() { return selected; }

  public void setSelected(boolean selected) { this.selected = selected; }

  public void setText(String text) {
    this.text = text;
  }
}
