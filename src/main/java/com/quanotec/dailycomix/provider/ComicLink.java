/*
 * Holds one comic link's URL, title, picture and description, which are fixed when it is
 * constructed, plus a message that can be set later.
 */
package com.quanotec.dailycomix.provider;

public class ComicLink
{
  private final String _link;
  private final String _title;
  private final String _picture;
  private final String _description;
  /**
   * The only field that can change; it stays null until setMessage is called.
   */
  private String _message;

  public ComicLink( String link, String title, String picture, String description )
  {
    _link = link;
    _title = title;
    _picture = picture;
    _description = description;
  }

  public String getLink()
  {
    return _link;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getPicture()
  {
    return _picture;
  }

  public void setMessage( String message )
  {
    _message = message;
  }

  public String getMessage()
  {
    return _message;
  }

  public String getDescription()
  {
    return _description;
  }
}
