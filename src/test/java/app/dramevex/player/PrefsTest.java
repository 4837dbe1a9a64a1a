/*
 * Checks Prefs' pure functions: turning a typed code or address into a screen URL, refusing
 * anything else, and moving saved URLs off the old host.
 */
package app.dramevex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PrefsTest {
  /**
   * Codes are trimmed and lowercased onto the default site; a bare host gets https; a trailing
   * slash is added, before a fragment too, but not when a query follows.
   */
  @Test public void screenCodesAndAddressesBecomeScreenUrls() {
    assertEquals("https://screens.example/tv/main-hall/", Prefs.toScreenUrl("  Main-Hall "));
    assertEquals("https://other.example/tv/abc/", Prefs.toScreenUrl("other.example/tv/abc"));
    assertEquals("https://other.example/tv/abc/", Prefs.toScreenUrl("https://other.example/tv/abc/"));
    assertEquals("https://other.example/tv/abc?x=1", Prefs.toScreenUrl("https://other.example/tv/abc?x=1"));
    assertEquals("https://other.example/tv/abc/#top", Prefs.toScreenUrl("https://other.example/tv/abc#top"));
  }

  /**
   * Refused are null, blank, too short, plain http, paths outside /tv/, /tv/ with no code, a path
   * that only starts with "tv", and a host with a space.
   */
  @Test public void anythingElseIsRefused() {
    for (String bad : new String[] {null, " ", "ab", "http://other.example/tv/abc/", "https://other.example/admin/",
        "https://other.example/tv/", "https://other.example/tvx/abc", "https://bad host/tv/a/"}) {
      assertNull(bad, Prefs.toScreenUrl(bad));
    }
  }

  /**
   * Only the exact old host is rewritten, keeping path and query; a longer host that merely starts
   * the same stays, and null gives null.
   */
  @Test public void screensOnTheOldHostMoveToTheNewOne() {
    assertEquals("https://screens.example/tv/a/?x=1",
      Prefs.moved("https://old-screens.example/tv/a/?x=1", "https://screens.example"));
    assertEquals("https://old-screens.example.net/tv/a/",
      Prefs.moved("https://old-screens.example.net/tv/a/", "https://screens.example"));
    assertNull(Prefs.moved(null, "https://screens.example"));
  }
}
