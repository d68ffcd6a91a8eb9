/*
 * Implements the helper functions that a proxy auto-config script calls, exposed to a WebView
 * through @JavascriptInterface so that calls from the script run here in Java. Host tests work
 * either on strings or on DNS lookups through InetAddress. Date and time tests compare the current
 * Calendar moment with bounds built from the arguments, and the dateRange and timeRange overloads
 * that take month names or minutes end in doDateRange or doTimeRange. The object also carries the
 * script's answer back: the script passes its result to printString, which stores it and raises a
 * flag that the caller polls with gotResult before it reads getOutputString.
 */
package com.mibevo.MibevoClient.webproxy;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class PACMethods {

    /**
     * Names of the helpers the script can see. WebProxy.convertString prefixes every occurrence of
     * each name in the script text with the interface name, so only the names listed here are
     * routed to this object.
     */
    private static final String[] JAVASCRIPT_FUNCTIONS = new String[]{
            "dateRange",
            "dnsDomainIs",
            "dnsDomainLevels",
            "dnsResolve",
            "isInNet",
            "isPlainHostName",
            "isResolvable",
            "localHostOrDomainIs",
            "myIpAddress",
            "printString",
            "shExpMatch",
            "timeRange",
            "weekdayRange"};

    private String TAG = "PACMethods";
    /**
     * saveOutput and bGotResult hand the result from printString to the polling caller; both stay
     * at their initial values until the script delivers a result.
     */
    private String saveOutput = "";
    private boolean bGotResult = false;
    /**
     * When non-null, myIpAddress returns this address as it is and skips enumerating network
     * interfaces.
     */
    private String ipAddress = null;

    public PACMethods(String ipAddr) {
        bGotResult = false;
        ipAddress = ipAddr;
    }

    @JavascriptInterface
    public String[] getMethodList()
    {
        return JAVASCRIPT_FUNCTIONS;
    }

    @JavascriptInterface
    public boolean dnsDomainIs(String host, String domain) {
        return (host.endsWith(domain));
    }

    @JavascriptInterface
    public int dnsDomainLevels(String host) {
        return host.split("\\.").length - 1;
    }

    @JavascriptInterface
    public String dnsResolve(String host) {
        try {
            // Returns the first address the resolver yields, as text. A failed lookup becomes "",
            // which isInNet treats as no match.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException uhe) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean isPlainHostName(String host) {
        return (!host.contains("."));
    }

    @JavascriptInterface
    public boolean localHostOrDomainIs(String host, String hostands) {
        return hostands.equals(host) || (!host.contains(".") && hostands.startsWith(host + "."));
    }

    @JavascriptInterface
    public boolean isResolvable(String host) {
        try {
            // Only the success of the lookup decides the result; the address itself is discarded.
            InetAddress.getByName(host).getHostAddress();
            return true;
        } catch (UnknownHostException uhe) {
            Log.e(TAG, "Hostname not resolveable " + host);
            return false;
        }
    }

    /**
     * Splits a dotted address into four ints and pads missing octets with 0, so "10.1" becomes
     * {10, 1, 0, 0}.
     */
    private int[] ip2IntArray(String ipAddr) {
        int[] ip = new int[4];
        String[] sip = ipAddr.split("\\.");
        int i = 0;
        for (i = 0; i < sip.length; i++) {
            ip[i] = Integer.parseInt(sip[i]);
        }
        for ( ; i<4; i++) {
            ip[i] = 0;
        }
        return ip;
    }

    private long ip2Long(String ipAddr) {
        long ip = 0;
        String[] sip = ipAddr.split("\\.");
        int i = 0;
        for (i = 0; i < sip.length; i++) {
            ip = ip << 8;
            ip += (Long.parseLong(sip[i]) & 0xFF);
        }
        for ( ; i<4; i++) {
            ip = ip << 8;
        }
        return ip;
    }

    @JavascriptInterface
    public boolean isInNet(String host, String pattern, String mask) {
        // The host is resolved first, so both a name and a literal address are accepted. A host
        // that cannot be resolved is never inside any net.
        String addr = dnsResolve(host);
        if (addr.isEmpty()) {
            return false;
        }
        long ip = ip2Long(addr);
        long pip = ip2Long(pattern);
        long mip = ip2Long(mask);
        return ((ip & mip) == pip) ? true : false;
    }

    @JavascriptInterface
    public String myIpAddress() {
        // Without a preset address, returns the text of the first non-loopback address on the
        // first interface that has one, which may be IPv6. Returns "" when none is found or when
        // listing the interfaces fails.
        if (ipAddress == null) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, e.toString());
            }
            return "";
        } else {
            return ipAddress;
        }
    }

    @JavascriptInterface
    public boolean shExpMatch(String host, String Expr) {
        StringTokenizer st = new StringTokenizer(Expr, "*");
        int pos = 0;
        while (st.hasMoreTokens()) {
            // Look for the substring in our string
            String subString = st.nextToken();
            int matchPos = host.indexOf(subString, pos);
            if (matchPos == -1) {
                return false;
            } else {
                // We found the substring, now shift the position of the
                // unmatched main string
                pos = matchPos + subString.length();
            }
        }
        return true;
    }

    /**
     * The numbers follow Calendar.DAY_OF_WEEK, Sunday 1 to Saturday 7, so they compare directly
     * with the calendar. An unknown name gives 0.
     */
    private int getDay2Int(String day)
    {
        if (day.equals("SUN"))
            return 1;
        else if (day.equals("MON"))
            return 2;
        else if (day.equals("TUE"))
            return 3;
        else if (day.equals("WED"))
            return 4;
        else if (day.equals("THU"))
            return 5;
        else if (day.equals("FRI"))
            return 6;
        else if (day.equals("SAT"))
            return 7;
        return 0;
    }

    @JavascriptInterface
    public boolean weekdayRange(String wd1, String wd2, String gmt)
    {
        // The day of the week is taken in the given zone; an ID that TimeZone does not recognise
        // yields GMT.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(gmt));
        int day = cal.get(Calendar.DAY_OF_WEEK);

        int fday = getDay2Int(wd1);
        int tday = getDay2Int(wd2);

        // Inclusive comparison of day numbers, so "MON" to "FRI" accepts 2 through 6.
        return ((day >= fday) && (day <= tday)) ? true: false;
    }

    @JavascriptInterface
    void setCurrentTime(Calendar cal)
    {
        Log.d(TAG, "called setCurrentTime()");
    }		

    @JavascriptInterface
    public boolean dateRange(int day) {
        // A value above 31 is read as a year and a value from 1 to 31 as a day of the month. Zero
        // or a negative value always matches.
        if (day > 0) {
            Calendar cal = Calendar.getInstance();
            if (day > 31) {
                return (day == cal.get(Calendar.YEAR)) ? true : false;
            } else {
                return (day == cal.get(Calendar.DAY_OF_MONTH)) ? true : false;
            }
        } else
            return true; // always return true
    }

    @JavascriptInterface
    public boolean dateRange(int day1, int day2) {
        if (day1 > 0) {
            Calendar cal = Calendar.getInstance();
            int day = 0;
            // The first argument alone decides whether both bounds are years or days of the month.
            // For example, (10, 20) accepts days 10 through 20 inclusive.
            if (day1 > 31) {
                day = cal.get(Calendar.YEAR);
            } else {
                day = cal.get(Calendar.DAY_OF_MONTH);
            }
            return (day < day1 || day > day2) ? false : true;
        } else
            return true; // always return true
    }

    @JavascriptInterface
    public boolean dateRange(int day1, String month1, int year1) {
        Calendar date = Calendar.getInstance();
        // Exact match on today's date. getMonth2Int counts from 0 like Calendar.MONTH, so "JAN"
        // matches month 0.
        return (day1 == date.get(Calendar.DATE)
                && (getMonth2Int(month1) == date.get(Calendar.MONTH)) && year1 == date
                .get(Calendar.YEAR)) ? true : false;
    }

    @JavascriptInterface
    public boolean dateRange(int day1, String month1, int day2, String month2) {
        Calendar date = Calendar.getInstance();
        // Both bounds take the current year.
        int year = date.get(Calendar.YEAR);
        return dateRange(day1, month1, year, day2, month2, year);
    }

    @JavascriptInterface
    public boolean dateRange(int day1, String month1, int year1, int day2,
                             String month2, int year2) {
        return doDateRange(day1, month1, year1, day2, month2, year2, TimeZone
                .getDefault());
    }

    @JavascriptInterface
    public boolean dateRange(int day1, String month1, int year1, int day2,
                             String month2, int year2, String gmt) {
        return doDateRange(day1, month1, year1, day2, month2, year2, TimeZone
                .getTimeZone(gmt));
    }

    /**
     * Maps a three-letter upper-case month to Calendar's 0-based month. Unknown names also give 0,
     * the same as "JAN".
     */
    private int getMonth2Int(String month) {
        if (month.equals("JAN"))
            return 0;
        else if (month.equals("FEB"))
            return 1;
        else if (month.equals("MAR"))
            return 2;
        else if (month.equals("APR"))
            return 3;
        else if (month.equals("MAY"))
            return 4;
        else if (month.equals("JUN"))
            return 5;
        else if (month.equals("JUL"))
            return 6;
        else if (month.equals("AUG"))
            return 7;
        else if (month.equals("SEP"))
            return 8;
        else if (month.equals("OCT"))
            return 9;
        else if (month.equals("NOV"))
            return 10;
        else if (month.equals("DEC"))
            return 11;
        else
            return 0;
    }

    private boolean doDateRange(int day1, String month1, int year1, int day2,
                                String month2, int year2, TimeZone tz) {
        // Takes the current moment in the zone with its time fields set to 0. It then overwrites
        // day, month and year on the same calendar to build the lower bound and then the upper
        // bound, so all three dates share that time and compare as days. Both ends are inclusive.
        Calendar now = Calendar.getInstance(tz);
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date date = now.getTime();

        now.set(Calendar.DATE, day1);
        int month = getMonth2Int(month1);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.YEAR, year1);
        Date from = now.getTime();

        now.set(Calendar.DATE, day2);
        month = getMonth2Int(month2);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.YEAR, year2);
        Date to = now.getTime();

        boolean fromReached = (date.compareTo(from) >= 0) ? true : false;
        boolean toExceeded = (date.compareTo(to) <= 0) ? true : false;

        return fromReached && toExceeded;
    }

    @JavascriptInterface
    public boolean timeRange(int hour) {
        Calendar cal = Calendar.getInstance();
        // Matches the whole current hour, 0 to 23, in the default zone.
        return (hour == cal.get(Calendar.HOUR_OF_DAY)) ? true : false;
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int hour2) {
        // Widens the hours to full ranges, so (9, 17) covers 09:00:00 to 17:59:59.
        return timeRange(hour1, 0, 0, hour2, 59, 59);
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int hour2, String gmt) {
        return timeRange(hour1, 0, 0, hour2, 59, 59, gmt);
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int min1, int hour2, int min2) {
        return timeRange(hour1, min1, 0, hour2, min2, 59);
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int min1, int hour2, int min2,
                             String gmt) {
        return timeRange(hour1, min1, 0, hour2, min2, 59, gmt);
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int min1, int sec1, int hour2,
                             int min2, int sec2) {
        return doTimeRange(hour1, min1, sec1, hour2, min2, sec2, TimeZone
                .getDefault());
    }

    @JavascriptInterface
    public boolean timeRange(int hour1, int min1, int sec1, int hour2,
                             int min2, int sec2, String gmt) {
        return doTimeRange(hour1, min1, sec1, hour2, min2, sec2, TimeZone
                .getTimeZone(gmt));
    }

    private boolean doTimeRange(int hour1, int min1, int sec1, int hour2,
                                int min2, int sec2, TimeZone tz) {
        Calendar now = Calendar.getInstance(tz);
        // The bounds are derived from this calendar after the milliseconds are cleared, so they
        // share zero milliseconds with the current time. Because of that, at 17:59:59.500 the
        // current time compares equal to an upper bound of 17:59:59 and is included.
        now.set(Calendar.MILLISECOND, 0);// make sure to remove milliseconds
        Date date = now.getTime();

        // The bounds reuse the calendar's current date and differ from it only in time of day;
        // both ends are inclusive.
        now.set(Calendar.HOUR_OF_DAY, hour1);
        now.set(Calendar.MINUTE, min1);
        now.set(Calendar.SECOND, sec1);
        Date from = now.getTime();

        now.set(Calendar.HOUR_OF_DAY, hour2);
        now.set(Calendar.MINUTE, min2);
        now.set(Calendar.SECOND, sec2);
        Date to = now.getTime();
        boolean fromReached = (date.compareTo(from) >= 0) ? true : false;
        boolean toExceeded = (date.compareTo(to) <= 0) ? true : false;
        return fromReached && toExceeded;
    }

    @JavascriptInterface
    public boolean gotResult() {
        return bGotResult;
    }

    @JavascriptInterface
    public String printString(String output) {
        // Called from the page with the return value of FindProxyForURL. Storing the value and
        // raising the flag ends the caller's polling loop.
        bGotResult = true;
        saveOutput = output;
        return output;
    }

    @JavascriptInterface
    public String getOutputString() {
        return saveOutput;
    }

}
