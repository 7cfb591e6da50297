/*
 * Converts loosely typed values (boxed numbers, booleans, dates, strings and null) into long, int,
 * String, boolean, Timestamp and BigDecimal. It also turns any Throwable into an exception a
 * caller can throw. Each converter checks the most specific type first. If none matches, it parses
 * the trimmed toString() text. Null and blank input usually give a neutral result: 0, null, false
 * or BigDecimal.ZERO. DateTimePropSetter in this package passes every incoming value through t.
 */
package kd.sys.ricc.common.util.setter;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

public class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * The throwing constructor blocks instantiation, including through reflection.
	 */
	private D () {
		throw new UnsupportedOperationException("D.class");
	}
	
	/**
	 * A Date yields epoch milliseconds and a Boolean yields 1 or 0. Any other type is parsed from
	 * its trimmed text, so "" gives 0 while "12.5" throws NumberFormatException.
	 */
	public static long l(Object o) {
		if (o == null) {
			return 0l;
		}
		if (o instanceof Long) {
			return (Long)o;
		}
		if (o instanceof Number) {
			return ((Number)o).longValue();
		}
		if (o instanceof Boolean) {
			return Boolean.TRUE.equals(o) ? 1L : 0L;
		}
		if (o instanceof Date) {
			return ((Date)o).getTime();
		}
		
		return l(o.toString().trim());
	}
	private static long l(String s) {
		if (s.length() == 0) {
			return 0L;
		}
		return Long.parseLong(s);
	}
	
	/**
	 * Wider numbers are narrowed with intValue, so a Long above Integer.MAX_VALUE wraps around
	 * instead of failing. Text is parsed the same way as in l.
	 */
	public static int i(Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Number) {
			return ((Number)o).intValue();
		}
		if (o instanceof Boolean) {
			return Boolean.TRUE.equals(o) ? 1 : 0;
		}
		return i(o.toString().trim());
	}
	private static int i(String s) {
		if (s.length() == 0) {
			return 0;
		}
		return Integer.parseInt(s);
	}

	/**
	 * BigDecimal uses toPlainString, so 1E+3 comes out as "1000" rather than in exponent form.
	 * Blank text becomes null, never "".
	 */
	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal)o).toPlainString();
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * A number is true when its intValue is non-zero, so 0.5 truncates to 0 and reads as false.
	 * Text is checked against the false list before the true list. English words are matched
	 * ignoring case. The localized words and "undefined", "disable" and "enable" must match
	 * exactly. Anything unmatched throws RiccBizException.
	 */
	public static boolean x(Object o) {
		if (o==null) {
			return false;
		}
		if (o instanceof Number) {
			return ((Number)o).intValue() != 0;
		}
		String s = o.toString().trim();
		if (s.length() == 0) {
			return false;
		}
		if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s) || "f".equalsIgnoreCase(s) || "failed".equalsIgnoreCase(s) ||
			ResManager.loadKDString("不同意", "D_0", "sys-ricc-common", new Object[0]).equals(s) || 
			ResManager.loadKDString("拒绝", "D_1", "sys-ricc-common", new Object[0]).equals(s) ||
			ResManager.loadKDString("驳回", "D_2", "sys-ricc-common",new Object[0]).equals(s) ||
			ResManager.loadKDString("否", "D_3", "sys-ricc-common", new Object[0]).equals(s) || "undefined".equals(s) || "disable".equals(s)) {
			return false;
		}
		
		if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s) || "ok".equalsIgnoreCase(s) || "success".equalsIgnoreCase(s) ||
			ResManager.loadKDString("同意", "D_4", "sys-ricc-common", new Object[0]).equals(s) || 
			ResManager.loadKDString("通过", "D_5", "sys-ricc-common", new Object[0]).equals(s) ||
			ResManager.loadKDString("是", "D_6", "sys-ricc-common", new Object[0]).equals(s) || "enable".equals(s) ) {
			return true;
		}
		
		throw new RiccBizException("invalid boolean string '" + s + "'." );
	}
	
	/**
	 * DateTime
	 */
	private static final Date ZERO = t("1899-12-30");
	/**
	 * An existing Timestamp is returned as is. Other Dates, Longs and all-digit strings are read
	 * as epoch milliseconds. Any other text must fit a pattern chosen by getDateFormat, or
	 * RiccBizException is raised.
	 */
	public static Timestamp t(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Timestamp) {
			return (Timestamp)o;
		}
		if (o instanceof Date) {
			return new Timestamp(((Date)o).getTime());
		}
		if (o instanceof Long) {
			return new Timestamp((Long)o);
		}
		// double 按自 1899-12-30 起的天数换算
		if (o instanceof Double) {
			// Days become milliseconds: 1.5 gives 1.5 × 86,400,000 = 129,600,000 ms, which is then
			// added to ZERO. The long cast drops any fractional millisecond.
			double t = (double)o * 24 * 60 * 60 * 1000;
			// ZERO is built by calling t with a string during class initialisation, and that path
			// never reaches this line. The guard falls back to epoch 0 if ZERO is null.
			return new Timestamp((long)t + (ZERO != null ? ZERO.getTime() : 0l));
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.length() == 0) {
			return null;
		}
		
		if (isLong(s)) {
			return new Timestamp(Long.parseLong(s));
		}
		
		String format = getDateFormat(s);
		// A fresh SimpleDateFormat is created on each call because that class holds mutable parse
		// state. Parsing uses the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			// Padding must come before parsing because SSS reads the digits as a millisecond
			// count. Unpadded ".5" would mean 5 ms; padded to ".500" it means 500 ms.
			s = adjustDateString(s,format);
			return new Timestamp(sdf.parse(s).getTime());
		} catch (ParseException ex) {
			throw new RiccBizException (ex);
		}
	}

	/**
	 * This applies only to formats ending in ".SSS". It counts the digits after the last dot and
	 * pads them with zeros to three, so one digit gets "00" appended. Longer fractions are left
	 * unchanged.
	 */
	private static String adjustDateString(String s, String format) {
		if (format.endsWith(".SSS")) {
			int i = s.length() - s.lastIndexOf('.') - 1;
			if (i < 3) {
				s = s + "000".substring(i);
			}
		}
		return s;
	}

	/**
	 * 'T' is tested first, then a space together with '-' or '/', then date-only '/' or '-', then
	 * time-only ':'. Any '.' selects the millisecond variant. A space with neither '-' nor '/', or
	 * text with none of these characters, leaves format null and throws.
	 */
	public static String getDateFormat(String s) {
		String format = null;
		if (s.indexOf('T') >= 0) {
			if (s.indexOf('.') >= 0) {
				format =  "yyyy-MM-dd'T'HH:mm:ss.SSS";
			} else {
				format =  "yyyy-MM-dd'T'HH:mm:ss";
			}
		} else if (s.indexOf(' ') >= 0) {
			if (s.indexOf('-') >= 0) {
				if (s.indexOf('.') >= 0) {
					format =  "yyyy-MM-dd HH:mm:ss.SSS";
				} else {
					format =  "yyyy-MM-dd HH:mm:ss";
				}
			} else if (s.indexOf('/') >= 0) {
				if (s.indexOf('.') >= 0) {
					format =  "yyyy/MM/dd HH:mm:ss.SSS";
				} else {
					format =  "yyyy/MM/dd HH:mm:ss";
				}
			}
		} else if (s.indexOf('/') >= 0) {
			format =  "yyyy/MM/dd";
		} else if (s.indexOf('-') >= 0) {
			format =  "yyyy-MM-dd";
		} else if (s.indexOf(':') >= 0) {
			if (s.indexOf('.') >= 0) {
				format =  "HH:mm:ss.SSS";
			} else {
				format =  "HH:mm:ss";
			}
		}
		if (format != null) {
			return format;
		}
		throw new RiccBizException("illegal datetime format, s='" + s + "'.");
	}
	
	/**
	 * Returns true only when every char is an ASCII digit, so a sign or decimal point gives false.
	 * An empty string returns true, but t rules out blank text before calling.
	 */
	public static boolean isLong(String d) {
		final int j = d.length();
		for (int i=0; i<j; i++) {
			char c = d.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Number
	 */
	public static BigDecimal n(Object o) {
		// A Boolean maps to ONE or ZERO, and every other non-BigDecimal type goes through its
		// trimmed text. Commas are stripped, so "1,234.5" becomes 1234.5. A lone "-" or blank text
		// gives ZERO, and other text BigDecimal cannot parse throws NumberFormatException.
		if (o == null) {
			return BigDecimal.ZERO;
		}
		if (o instanceof BigDecimal) {
			return (BigDecimal)o;
		}
		if (o instanceof Boolean) {
			return Boolean.TRUE.equals(o) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = o.toString().trim();
		if (s.length() == 0) {
			return BigDecimal.ZERO;
		}
		if (s.indexOf(',') >= 0) {
			s = s.replace(",", "");
		}
		return "-".equals(s) ? BigDecimal.ZERO : new BigDecimal(s);
	}
	
	/**
	 * RuntimeExceptions pass through unchanged, and Errors are thrown here rather than returned.
	 * Checked exceptions are wrapped in RiccBizException, keeping the message and cause.
	 */
	public static RuntimeException e(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error)e;
		}
		return new RiccBizException(e.getMessage(), e);
	}
	
	/**
	 * Any Exception, checked or not, is returned as is, and Errors are thrown. A Throwable that is
	 * neither is wrapped through e.
	 */
	public static Exception e2(Throwable e) {
		if (e instanceof Exception) {
			return (Exception)e;
		}
		if (e instanceof Error) {
			throw (Error)e;
		}
		return e(e);
	}
	
}
