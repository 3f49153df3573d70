/*
 * Public-field holder for one settings row with a category, key and value.
 */
package jp.co.calnera.discpluslib.entity;

public class DBSettingsEntity {

  public int id;
  public int app_user_id;
  public String category_code;
  public String key;
  public String value;
}
