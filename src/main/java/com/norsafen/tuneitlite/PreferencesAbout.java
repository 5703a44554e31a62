/*
 * Fills the about screen's three text views: a fixed build version string, an HTML info line with
 * clickable links, and the legal notice.
 */
package com.norsafen.tuneitlite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

/** 
 * Simple preferences menu item for about tab.
 *
 */
public class PreferencesAbout extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    
    TextView v = (TextView) findViewById(R.id.version_text);
    v.setText("Build Version : 1.1.8");
    
    TextView webLink = (TextView) findViewById(R.id.info_text);
    // Html.fromHtml turns the br and b tags into line breaks and bold text; Linkify then scans the
    // resulting text and makes any web address in it clickable, drawn in white.
    webLink.setText(Html.fromHtml(
        "<br>For more info visit " + "<br><b>www.music-tools.example</b><br><br>"));
    webLink.setLinkTextColor(Color.WHITE);
    Linkify.addLinks(webLink, Linkify.ALL);
    
    // Reuses v for the third text view, since the version view is already set.
    v = (TextView) findViewById(R.id.legal_text);
    // put legalese here too
    v.setText(
        "Tune!It is not to be resold or distributed for sale with\n"+
        "other programs which are for sale.  There is no warranty or\n"+
        "claim of fitness or reliability. The program is distributed\n"+
        "AS IS, and as such neither the author nor Example Software\n"+
        "shall be held liable for any loss of data, down time, loss of\n"+
        "revenue or any other direct or indirect damage or claims \n"+
        "caused by this program."
        );
  }
}
