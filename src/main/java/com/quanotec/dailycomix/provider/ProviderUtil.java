/*
 * Sends requests to the comic web service. Most helpers build a URL-encoded form body and POST it
 * through getPage(url, params), which also keeps the raw reply in a shared static field. Some
 * helpers pull single tag values out of the reply text with getNeedle. getAllComics instead parses
 * the whole comic list into an XML DOM with external entities and DTD loading turned off.
 * getPage(url) reads a GET response byte by byte and stops if the thread is interrupted, and
 * cleanupExtra turns HTML-like text into plain text.
 */
package com.quanotec.dailycomix.provider;

import com.quanotec.dailycomix.InternalException;
import com.quanotec.dailycomix.LoadingUtil;
import com.quanotec.dailycomix.Preferences;
import com.quanotec.dailycomix.ReportableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProviderUtil
{

  public final static String SERVICE = "http://www.comic-service.example/service/";
  /**
   * 10 seconds, used for both the GET and the POST requests.
   */
  private final static int TIMEOUT = 10 * 1000;// timeout on web get, ms
  /**
   * Every POST through getPage(url, params) overwrites this, so getLastResponse returns only the
   * latest reply, shared by all callers and threads.
   */
  private static String _lastResponse;

  public static String getComic( String comic, String index ) throws InternalException, ReportableException
  {
    String params = "comic=" + URLEncoder.encode(comic);
    params += "&index=" + URLEncoder.encode(index);
    return getPage(SERVICE + "getcomic.php", params);
  }

  public static String getAllIndices( String comic ) throws InternalException, ReportableException
  {
    String params = "comic=" + URLEncoder.encode(comic);
    return getPage(SERVICE + "getallindices.php", params);
  }

  public static String getIndices( String comic, int page ) throws InternalException, ReportableException
  {
    // The page size is read from Preferences on each call, so a changed setting applies to the
    // next request.
    final int pageSize = Preferences.getPageSize();
    String params = "comic=" + URLEncoder.encode(comic);
    params += "&pageSize=" + pageSize;
    params += "&page=" + page;
    return getPage(SERVICE + "getindices.php", params);
  }

  /**
   * Sends the same request as the page version, but passes a URL-encoded index instead of a page
   * number.
   */
  public static String getIndices( String comic, String index ) throws InternalException, ReportableException
  {
    final int pageSize = Preferences.getPageSize();
    String params = "comic=" + URLEncoder.encode(comic);
    params += "&pageSize=" + pageSize;
    params += "&index=" + URLEncoder.encode(index);
    return getPage(SERVICE + "getindices.php", params);
  }

  public static ComicIndex getLatestIdx( String comic ) throws InternalException, ReportableException
  {
    String params = "comic=" + URLEncoder.encode(comic);
    final String response = getPage(SERVICE + "getlatestidx.php", params);

    // Each value is the text between the first opening tag and the next closing tag, or null if
    // either tag is missing. A null or non-numeric ordrText makes parseInt throw
    // NumberFormatException, which is rethrown as InternalException.
    final String index = getNeedle(response, new String[]{ "<latestIndex>" }, "</latestIndex>");
    final String ordrText = getNeedle(response, new String[]{ "<ordr>" }, "</ordr>");
    final String title = getNeedle(response, new String[]{ "<title>" }, "</title>");
    int ordr;
    try
    {
      ordr = Integer.parseInt(ordrText);
    }
    catch( final NumberFormatException e )
    {
      throw new InternalException(e);
    }

    return new ComicIndex(ordr, title, index);
  }

  public static String getRandomIndex( String comic ) throws InternalException, ReportableException
  {
    String params = "comic=" + URLEncoder.encode(comic);
    final String response = getPage(SERVICE + "getrandomidx.php", params);
    return getNeedle(response, new String[]{ "<randomIndex>" }, "</randomIndex>");
  }

  public static Element getAllComics() throws Exception
  {
    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // With these features off, the parser does not fetch external entities or DTDs that the
    // server's document refers to, and it does not expand entity references.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    final URL url = new URL(SERVICE + "getallcomics.php");
    final DocumentBuilder db = dbf.newDocumentBuilder();
    final InputStream in = url.openConnection().getInputStream();
    final Document dom = db.parse(in);
    in.close();
    return dom.getDocumentElement();
  }

  public static String getLastResponse()
  {
    return _lastResponse;
  }

  /**
   * Each byte read is cast straight to one char, so a byte value of 200 becomes the char with code
   * 200. Thread.interrupted is checked after each byte and clears the interrupt flag before
   * InternalException is thrown.
   */
  public static String getPage( String url ) throws InternalException, ReportableException
  {
    final InputStream is = LoadingUtil.get(url, TIMEOUT);
    final StringBuilder sb = new StringBuilder();
    int i;
    try
    {
      i = is.read();
    }
    catch( final IOException e )
    {
      throw new ReportableException(e);
    }
    while( i != -1 )
    {
      sb.append((char)i);
      try
      {
        i = is.read();
      }
      catch( final IOException e )
      {
        throw new ReportableException(e);
      }
      if( Thread.interrupted() )
      {
        throw new InternalException(new InterruptedException());
      }
    }
    return sb.toString();
  }

  public static String getPage( String url, String params ) throws InternalException, ReportableException
  {
    _lastResponse = LoadingUtil.post(url, params, TIMEOUT);
    return _lastResponse;
  }

  /**
   * For each beginner in turn, keeps the text after its first occurrence, then returns the text
   * before the first ender. E.g. haystack "<a><b>x</b></a>", beginners {"<a>", "<b>"} and ender
   * "</b>" give "x". Returns null for any null argument, a missing beginner or a missing ender.
   * With an empty beginners array it returns the text before the first ender in the whole
   * haystack.
   */
  public static String getNeedle( String haystack, String[] beginners, String ender )
  {
    if( haystack == null || beginners == null || ender == null )
    {
      return null;
    }
    String ret = haystack;
    for( int i = 0; i < beginners.length; i++ )
    {
      if( ret == null )
      {
        break;
      }
      if( ret.contains(beginners[i]) )
      {
        ret = ret.substring(ret.indexOf(beginners[i]) + beginners[i].length());
      }
      else
      {
        return null;
      }
    }
    if( ret.contains(ender) )
    {
      final int idx = ret.indexOf(ender);
      if( idx < ret.length() )
      {
        ret = ret.substring(0, idx);
      }
      else
      {
        ret = null;
      }
    }
    else
    {
      ret = null;
    }
    return ret;
  }

  public static String cleanupExtra( String str )
  {
    String ret = str;
    if( str != null )
    {
      // Named and numeric forms of each entity are decoded together, e.g. "&lt;" and "&#60;" both
      // become '<'. Because this happens before the tag stripping below, escaped markup such as
      // "&lt;b&gt;" becomes "<b>" and is then removed. A null input is returned unchanged.
      ret = ret.replaceAll("&#(39|8217);", "'").replaceAll("&(lt|#60);", "<").replaceAll("&(gt|#62);", ">");
      ret = ret.replaceAll("&(amp|#38);", "&").replaceAll("&(nbsp|#160);", " ").replaceAll("&(copy|#169);", "(c)");
      ret = ret.replaceAll("&(laquo|#171);", "<<").replaceAll("&(raquo|#187);", ">>").replaceAll("&(reg|#174);", "(r)");
      ret = ret.replaceAll("&#215;", "x").replaceAll("&#8211;", "-").replaceAll("&(quot|#34);", "\"");
      // Closing p tags and br tags, with or without a space or slash, become newlines, and opening
      // p tags and b tags are removed.
      ret = ret.replaceAll("</[pP]>|<[bB][rR] ?/?>", "\n").replaceAll("<[pP]>|<[bB]>|</[bB]>", "");
      // Removes carriage returns, any remaining tag-like run, and numeric entities such as
      // "&#8230;". Named entities that are not in the list above stay in the text, because this
      // pattern needs '#'. The result is then trimmed.
      ret = ret.replaceAll("(\r)|(</?[^<]+>)|(&#[\\w]+;)", "").trim();
    }
    return ret;
  }
}
