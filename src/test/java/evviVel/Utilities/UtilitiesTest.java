/*
 * Checks the app's helper rules under Robolectric, which lets android.net.Uri run on the plain
 * JVM: how Network.GetUrl builds and sends a request, whether Utils accepts an XML answer, how
 * phone numbers are cleaned, the expiry-year list, how API dates are parsed, locale-independent
 * amounts and the newer-version check. Two tests change shared static state. One sets the default
 * locale and restores US in a finally block. The other sets AppSettings.LatestVersion and
 * App.version and leaves them changed.
 */
package evviVel.Utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import evviVel.Preferences.AppSettings;

/** The rules the app rests on: requests, XML answers, phone numbers, lists, dates and versions. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void getUrlAppendsTheBuilderQueryAndAnswersEmptyOnFailure() throws Exception {
        // Port 0 picks a free port, and the handler writes back the raw query it received, so each
        // response body is exactly the query GetUrl sent.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        try {
            String base = "http://127.0.0.1:" + echo.getAddress().getPort() + "/a.asp?APIusr=u";
            // Builder parameters follow the base query after '&'. The space becomes %20 and '&'
            // becomes %26, so "a b&c" arrives as one value.
            assertEquals("APIusr=u&CLID=5&Msg=a%20b%26c",
                    Network.GetUrl(base, new Uri.Builder().appendQueryParameter("CLID", "5").appendQueryParameter("Msg", "a b&c")));
            // With no builder, the base query is sent unchanged.
            assertEquals("APIusr=u", Network.GetUrl(base));
        } finally {
            echo.stop(0);
        }
        int closed;
        // The port comes from a socket that closes at once, so nothing listens there and the
        // request fails; GetUrl must return "" rather than throw.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertEquals("", Network.GetUrl("http://127.0.0.1:" + closed + "/a.asp?x=1", new Uri.Builder().appendQueryParameter("y", "2")));
        assertEquals("", Network.GetUrl("not a url"));
    }

    @Test
    public void getXmlDocumentIsNullForAnythingButXml() {
        assertNull(Utils.getXmlDocument(null));
        assertNull(Utils.getXmlDocument(""));
        // Mismatched tags are not well-formed, and neither is an HTML fragment with text after its
        // root element; both must give null.
        assertNull(Utils.getXmlDocument("<R><ResultId>1</R>"));
        assertNull(Utils.getXmlDocument("<h1>400 Bad Request</h1>Bad request URI"));
        // getElementsByTagName finds ResultId however deep it is nested.
        assertEquals("1", Utils.getXmlDocument("<R><A><ResultId>1</ResultId></A></R>").getElementsByTagName("ResultId").item(0).getTextContent());
    }

    @Test
    public void phoneNumbersAreCleanedToDialableDigits() {
        assertEquals("14165550123", Utils.cleanPhoneNo("+1 (416) 555-0123"));
        // A number outside North America loses its '+' and gets the 011 prefix instead.
        assertEquals("011442079460000", Utils.cleanPhoneNo("+44 20 7946 0000"));
        // Ten digits without '+' stay ten digits; no leading 1 is added.
        assertEquals("4165550123", Utils.cleanPhoneNo("416.555.0123"));
        assertEquals("", Utils.cleanPhoneNo(null));
        assertEquals("14165550123", Utils.cleanPhoneNo(Utils.FormatPhoneNo("+14165550123")));
        assertTrue("18005550199".matches(Utils.PATTERN_PHONE_NO));
        assertTrue("011442079460000".matches(Utils.PATTERN_PHONE_NO));
        assertFalse("5550199".matches(Utils.PATTERN_PHONE_NO));
    }

    @Test
    public void expiryYearsRunFromLastYearForTwelveYears() {
        int now = Calendar.getInstance().get(Calendar.YEAR);
        // One year back, the current year and twelve ahead make 1 + 1 + 12 = 14 entries: years[0]
        // is now-1 and years[13] is now+12.
        String[] years = Utils.getYearsList(1, 12);
        assertEquals(14, years.length);
        assertEquals(String.valueOf(now - 1), years[0]);
        assertEquals(String.valueOf(now), years[1]);
        assertEquals(String.valueOf(now + 12), years[13]);
    }

    @Test
    public void apiDatesAreReadInTheServersFormatAndNeverNull() throws Exception {
        // The server's "dd-MMM-yy HH:mm:ss" text must give the same instant as the ISO-style text,
        // both read in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2026-12-05 14:03:11"), Utils.parseApiDate("05-Dec-26 14:03:11"));
        // Unparseable text gives the epoch (getTime 0) instead of null.
        assertEquals(0, Utils.parseApiDate("yesterday").getTime());
        assertNotNull(Utils.parseApiDate(null));
    }

    @Test
    public void amountsAndCurrencyUseADotWhateverTheLocale() {
        // German formatting uses a decimal comma, so these checks fail if any helper formats or
        // parses with the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("$5.00", Utils.toCurrency(5f, true));
            evviVel.Preferences.UserPref.Init();
            String[] amounts = Utils.getAmountList();
            assertArrayEquals(new String[]{"5.00", "10.00", "15.00", "20.00", "25.00", "50.00", "75.00", "100.00"}, amounts);
            // Float.valueOf accepts only '.', so each list entry must parse back to its number.
            assertEquals(100f, Float.valueOf(amounts[7]), 0f);
            assertEquals(0f, Utils.parseFloat("abc"), 0f);
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void aNewerVersionIsOneWithAHigherMajorOrTheSameMajorAndAHigherBuild() {
        // 20230322 beats 20230321 and equal versions are not newer. 2.1.1 beats 2.0.20230321
        // despite its smaller build. 2.10 beats 2.9, so parts compare as numbers, not text.
        // 1.9.99999999 loses to 2.0 because the first part decides.
        AppSettings.LatestVersion = "2.0.20230322";
        assertTrue(newer("2.0.20230321"));
        AppSettings.LatestVersion = "2.0.20230321";
        assertFalse(newer("2.0.20230321"));
        AppSettings.LatestVersion = "2.1.1";
        assertTrue(newer("2.0.20230321"));
        AppSettings.LatestVersion = "2.10.1";
        assertTrue(newer("2.9.20230321"));
        AppSettings.LatestVersion = "1.9.99999999";
        assertFalse(newer("2.0.20230321"));
    }

    /**
     * Sets the installed version through the static App.version, which stays set after the test.
     */
    private static boolean newer(String installed) {
        evviVel.Preferences.App.version = installed;
        return AppSettings.NewerAppVersionAvailable();
    }
}
