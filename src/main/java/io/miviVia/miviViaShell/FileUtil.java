/*
 * Converts file paths between this machine's native form and the forward-slash form used on the
 * network, and changes nothing unless the system is Windows. Outbound, backslashes become '/' and
 * a leading '/' is added, so C:\dir becomes /C:/dir. Inbound, '/' becomes a backslash, and on a
 * pty device only, a leading /X: drive prefix first loses its slash. AuxiliaryControlData calls
 * both directions for every path it encodes or decodes.
 */
package io.miviVia.miviViaShell;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.utils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtil {

	/**
	 * Running on Windows
	 */
	static final boolean nativeIsWindows = Utils.getOperatingSystem ().equals (Utils.OperatingSystem.windows);

	/**
	 * Network path starting with a Windows drive letter, e.g. /C:/dir
	 */
	private static final Pattern WINDOWS_DIR_PATTERN = Pattern.compile ("^/([a-zA-Z]:)(.*)");

	/**
	 * @param text String to send to standard out
	 */
	private static void log (String text) {
		System.out.println (text);
	}

	public static String nativeToNetworkFilePath (String nativeFilePath) {
		String networkFilePath = nativeFilePath;
		if (nativeIsWindows) {
			// When a native path starts with '/', the current stack trace is printed to standard
			// out and conversion carries on.
			if (nativeFilePath.startsWith ("/")) {
				StringWriter sw = new StringWriter ();
				PrintWriter pw = new PrintWriter (sw);
				new Throwable ("STACKTRACE").printStackTrace (pw);
				log (sw.toString ());
			}
			if (nativeFilePath.equals (File.separator)) return "/";
			StringBuilder sb = new StringBuilder ();
			if (!nativeFilePath.startsWith (File.separator)) sb.append ('/');
			// A separator is held pending and written as '/' only when a following character
			// arrives. So a trailing separator is dropped (C:\dir\ gives /C:/dir), and a doubled
			// separator collapses to one '/'.
			boolean separatorDetected = false;
			for (int i = 0; i < nativeFilePath.length (); ++i) {
				char c = nativeFilePath.charAt (i);
				if (c == File.separatorChar) {
					if (separatorDetected) {
						separatorDetected = false;
						sb.append ('/');
					} else {
						separatorDetected = true;
					}
				} else {
					if (separatorDetected) {
						sb.append ('/');
						separatorDetected = false;
					}
					sb.append (c);
				}
			}
			networkFilePath = sb.toString ();
		}
		return networkFilePath;
	}

	public static String networkToNativeFilePath (String networkFilePath) {
		String nativeFilePath = networkFilePath;
		// A path with no '/' is returned unchanged, even on Windows.
		if (nativeIsWindows && networkFilePath.contains ("/")) {
			StringBuilder sb = new StringBuilder ();
			if (DeviceType.pty.equals (MiviVia.getDeviceType ())) {
				Matcher matcher = WINDOWS_DIR_PATTERN.matcher (networkFilePath);
				if (matcher.matches ()) {
					String pathPart = matcher.group (2);
					// Example: /C:/dir becomes C:/dir, then C:\dir. A bare /C: becomes C:/ and
					// then C:\, so the drive root keeps its separator.
					networkFilePath = matcher.group (1) + (pathPart.isEmpty () ? "/" : pathPart);
				}
			}
			for (int i = 0; i < networkFilePath.length (); ++i) {
				char c = networkFilePath.charAt (i);
				if (c == '/') {
					sb.append (File.separator);
				} else {
					sb.append (c);
				}
			}
			nativeFilePath = sb.toString ();
		}
		return nativeFilePath;
	}

}
