package app.dramevex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
  @Test public void parsesMembersInOrderWithTheirTypes() {
    Map<String, Object> m = Json.parseObject(
      " {\"b\":1,\"a\":[2.5,-3e2,true,false,null],\"o\":{\"s\":\"q\\\"\\u00e9\\n\"},\"big\":12345678901234567890} ");
    assertEquals(List.of("b", "a", "o", "big"), List.copyOf(m.keySet()));
    assertEquals(1L, m.get("b"));
    assertEquals(Arrays.asList(2.5, -300.0, true, false, null), m.get("a"));
    assertEquals(Map.of("s", "q\"\u00e9\n"), m.get("o"));
    assertEquals(1.2345678901234567e19, m.get("big"));
  }

  @Test public void refusesAnythingButOneWellFormedObject() {
    for (String bad : new String[] {null, "", "[1]", "\"x\"", "{", "{\"a\":1,}", "{\"a\":1} x", "{a:1}",
        "{\"a\":01}", "{\"a\":1.}", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":\"\n\"}", "{\"a\":[1 2]}"}) {
      try {
        Json.parseObject(bad);
        fail("accepted " + bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }

  @Test public void writesValuesAndRawTextAsItIs() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("s", "a\"b\\c\n\u0001");
    m.put("n", 3);
    m.put("d", 0.5);
    m.put("l", Arrays.asList(true, null));
    m.put("raw", new Json.Raw("{\"x\":[1]}"));
    String text = Json.write(m);
    assertEquals("{\"s\":\"a\\\"b\\\\c\\n\\u0001\",\"n\":3,\"d\":0.5,\"l\":[true,null],\"raw\":{\"x\":[1]}}", text);
    assertEquals("a\"b\\c\n\u0001", Json.parseObject(text).get("s"));
  }
}
