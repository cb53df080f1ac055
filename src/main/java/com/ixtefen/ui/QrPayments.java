/*
 * Intercepts forms whose title exactly matches a QR top-up title, records the commands added to
 * them, and on request shows a top-up canvas in place of the form. Amounts live in three
 * index-aligned static arrays: the canvas first gets the built-in values, then a background task
 * fetches rates from the server and pushes the new arrays. Every server call is an HTTP GET to one
 * endpoint with an action parameter, and replies are read by substring search rather than a JSON
 * parser. A form must go through registerForm before addCommand or openQrScreen have any effect on
 * it.
 */
package com.ixtefen.ui;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.MapObject;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class QrPayments
{
	private static final String[] titles = new String[]{ "Nạp QR", "Nap QR" };
	/**
	 * Maps each registered form to the Vector of commands added to it; forms with other titles are
	 * never entered.
	 */
	private static final Hashtable forms = new Hashtable();
	/**
	 * Shared by all registered forms, so the latest registration's listener is the one closeForm
	 * calls.
	 */
	private static CommandListener listener;
	/**
	 * Index i of the three arrays describes one tier, e.g. index 0 pairs 10000 with 500 and 40000;
	 * loadRates replaces all three with arrays of equal length.
	 */
	static int[] vndValues = new int[]{ 10000, 20000, 50000, 100000, 200000, 500000, 1000000 };
	static int[] nbValues = new int[]{ 500, 1000, 2500, 5000, 10000, 25000, 50000 };
	static int[] xuValues = new int[]{ 40000, 80000, 200000, 400000, 800000, 2000000, 4000000 };
	
	private QrPayments()
	{
	}
	
	/**
	 * Registering the same form again starts it over with an empty command list.
	 */
	public static void registerForm(final Form form, final CommandListener commandListener)
	{
		if(form != null && isQrTitle(form.getTitle()))
		{
			listener = commandListener;
			forms.put(form, new Vector());
		}
	}
	
	public static void addCommand(final Form form, final Command command)
	{
		final Vector commands = (Vector)forms.get(form);
		if(commands != null)
			commands.addElement(command);
	}
	
	/**
	 * Returns false when the form was never registered or the canvas could not be built or shown,
	 * so the caller can show the form itself.
	 */
	public static boolean openQrScreen(final Form form)
	{
		if(form != null && forms.containsKey(form))
		{
			try
			{
				final TopUpCanvas topUpCanvas = new TopUpCanvas(form, vndValues, nbValues, xuValues);
				GameMain.display.setCurrent(topUpCanvas);
				// Rates load off the UI thread, so the canvas is visible first with the current
				// arrays.
				new Thread(new RatesLoaderTask(topUpCanvas)).start();
				return true;
			}
			catch(final Throwable throwable)
			{
				System.out.println(new StringBuffer().append("[nap qr] khong mo duoc man QR: ")
							       .append(throwable).toString());
			}
		}
		return false;
	}
	
	private static boolean isQrTitle(final String s)
	{
		if(s == null)
			return false;
		for(int i = 0; i < titles.length; ++i)
		{
			if(titles[i].equals(s))
				return true;
		}
		return false;
	}
	
	/**
	 * Removing the form here means a later addCommand or openQrScreen for it does nothing until it
	 * is registered again.
	 */
	static void closeForm(final Form form)
	{
		final Vector commands = (Vector)forms.remove(form);
		Command command = null;
		if(commands != null)
		{
			// Prefer a back/exit/cancel command registered on the form
			for(int i = 0; i < commands.size(); i++)
			{
				final Command candidate = (Command)commands.elementAt(i);
				final int commandType = candidate.getCommandType();
				if(commandType == Command.BACK || commandType == Command.EXIT || commandType == Command.CANCEL)
				{
					command = candidate;
					break;
				}
			}
			// With no back-type command, the most recently added one is used.
			if(command == null && commands.size() > 0)
				command = (Command)commands.elementAt(commands.size() - 1);
		}
		if(command == null)
			command = new Command("Quay lại", Command.BACK, 1);
		try
		{
			if(listener != null)
				listener.commandAction(command, form);
			else
				GameMain.display.setCurrent(GameMain.instance);
		}
		catch(final Throwable throwable)
		{
			System.out.println(new StringBuffer().append("[nap qr] thoat: ").append(throwable).toString());
		}
		// Started even if dispatching the command threw.
		new Thread(new GameReturnTask()).start();
	}
	
	static String getServerUrl()
	{
		String s = null;
		try
		{
			s = System.getProperty("acme.qrhost");
		}
		catch(Throwable t)
		{
		}
		try
		{
			if((s == null || s.length() == 0) && SanguoMIDlet.instance != null)
				s = SanguoMIDlet.instance.getAppProperty("Acme-Server");
		}
		catch(Throwable t2)
		{
		}
		if(s == null || s.trim().length() == 0)
			return VipUtil.buildQrUrl();
		return new StringBuffer().append("http://").append(s.trim()).append("/qrnap").toString();
	}
	
	static int checkStatus(final String transId)
	{
		final String json = httpGetText(new StringBuffer().append(getServerUrl())
						.append("?action=check&transId=")
						.append(urlEncode(transId)).toString());
		// A failed request and a missing status field both give 0.
		return (json == null) ? 0 : (int)getLongField(json, "status");
	}
	
	static QrPayment createPayment(final String cur, final int amount)
	{
		// cur is appended as given, while the role name is percent-encoded.
		final String json = httpGetText(new StringBuffer().append(getServerUrl()).append("?action=create&cur=").append(cur)
						.append("&amount=").append(amount).append("&player=").append(urlEncode(getRoleName()))
						.toString());
		if(json == null)
			return null;
		// A missing or non-positive expiresIn falls back to 600.
		final long expiresIn = getLongField(json, "expiresIn");
		return new QrPayment(getStringField(json, "noiDung"), (int)getLongField(json, "reward"),
				     decodeImage(getStringField(json, "qrImage")), getStringField(json, "transId"),
				     (expiresIn > 0L) ? ((int)expiresIn) : 600);
	}
	
	static void loadRates()
	{
		final String text = httpGetText(new StringBuffer().append(getServerUrl()).append("?action=rates").toString());
		if(text == null)
			return;
		final Vector vnd = new Vector();
		int n;
		// Each rate entry is an object starting with {"vnd":
		for(int start = 0; (n = text.indexOf("{\"vnd\":", start)) >= 0; start = n + 1)
		{
			// An entry ends at the first closing brace, so entries cannot contain nested objects;
			// e.g. {"vnd":10000,"nb":500,"xu":40000} yields the row {10000, 500, 40000}, and a
			// missing key yields 0.
			final int stop = text.indexOf('}', n);
			final String item = text.substring(n, (stop < 0) ? text.length() : stop + 1);
			vnd.addElement(new int[]{ (int)getLongField(item, "vnd"), (int)getLongField(item, "nb"),
					(int)getLongField(item, "xu") });
		}
		// An empty or unparsable reply leaves the current tables untouched.
		if(vnd.isEmpty())
			return;
		final int[] vndValues = new int[vnd.size()];
		final int[] nbValues = new int[vnd.size()];
		final int[] xuValues = new int[vnd.size()];
		for(int i = 0; i < vndValues.length; ++i)
		{
			final int[] row = (int[])vnd.elementAt(i);
			vndValues[i] = row[0];
			nbValues[i] = row[1];
			xuValues[i] = row[2];
		}
		QrPayments.vndValues = vndValues;
		QrPayments.nbValues = nbValues;
		QrPayments.xuValues = xuValues;
	}
	
	static Image decodeImage(final String url)
	{
		// An empty URL from the server means no image, not an error.
		if(url == null || url.length() == 0)
			return null;
		try
		{
			final byte[] bytes = httpGetBytes(url);
			return Image.createImage(bytes, 0, bytes.length);
		}
		catch(final Throwable throwable)
		{
			System.out.println(new StringBuffer().append("[nap qr] khong tai duoc anh QR: ").append(throwable)
						       .toString());
			return null;
		}
	}
	
	static String getRoleName()
	{
		try
		{
			final MapObject player = GameWorld.player;
			// The live player's trimmed name wins; otherwise the stored "rolename" is used, and
			// "unknown" covers both being empty or failing.
			if(player != null && player.getName() != null && player.getName().trim().length() > 0)
				return player.getName().trim();
		}
		catch(Throwable t)
		{
		}
		try
		{
			final Object value = GameUtil.getStoredObject("rolename");
			return (value == null || value.toString().length() <= 0) ? "unknown" : value.toString();
		}
		catch(Throwable t2)
		{
			return "unknown";
		}
	}
	
	static String httpGetText(final String url)
	{
		try
		{
			// Any network or decoding failure is logged and turned into null, which callers treat
			// as no reply.
			return new String(httpGetBytes(url), "UTF-8");
		}
		catch(final Throwable throwable)
		{
			System.out.println(new StringBuffer().append("[nap qr] loi goi ").append(url).append(": ")
						       .append(throwable).toString());
			return null;
		}
	}
	
	private static byte[] httpGetBytes(final String url) throws IOException
	{
		final HttpConnection connection = (HttpConnection)Connector.open(url, Connector.READ, true);
		InputStream inputStream = null;
		try
		{
			connection.setRequestMethod("GET");
			inputStream = connection.openInputStream();
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int read;
			// Reads until the stream reports no more bytes; both streams are closed even when
			// reading throws.
			while((read = inputStream.read(buffer)) > 0)
				stream.write(buffer, 0, read);
			return stream.toByteArray();
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(Throwable t)
			{
			}
			try
			{
				connection.close();
			}
			catch(Throwable t2)
			{
			}
		}
	}
	
	static String urlEncode(final String s)
	{
		if(s == null)
			return "";
		final StringBuffer stringBuffer = new StringBuffer();
		try
		{
			final byte[] bytes = s.getBytes("UTF-8");
			for(int i = 0; i < bytes.length; ++i)
			{
				final int n = bytes[i] & 0xFF;
				// Letters, digits, '-', '_' and '.' pass through; every other UTF-8 byte becomes
				// %XX, e.g. a space (32) gives "%20".
				if((n >= 97 && n <= 122) || (n >= 65 && n <= 90) || (n >= 48 && n <= 57) || n == 45 || n == 95
								   || n == 46)
				{
					stringBuffer.append((char)n);
				}
				else
				{
					stringBuffer.append('%');
					final String hexString = Integer.toHexString(n).toUpperCase();
					// Single-digit hex values are zero-padded, so byte 10 gives "%0A" rather than
					// "%A".
					if(hexString.length() < 2)
						stringBuffer.append('0');
					stringBuffer.append(hexString);
				}
			}
		}
		catch(final Exception ex)
		{
			return s;
		}
		return stringBuffer.toString();
	}
	
	// Reads the integer following "key": in a flat JSON text, 0 if absent
	static long getLongField(final String s, final String key)
	{
		if(s == null)
			return 0L;
		final int keyIndex = s.indexOf(new StringBuffer().append('\"').append(key).append("\":").toString());
		if(keyIndex < 0)
			return 0L;
		// The offset skips the two quotes and the colon; for {"status":2} the key is at 1 and the
		// value starts at 1+6+3 = 10, so a space after the colon yields 0.
		final int valueIndex = keyIndex + key.length() + 3;
		int end;
		for(end = valueIndex; end < s.length(); ++end)
		{
			final char ch = s.charAt(end);
			if(!Character.isDigit(ch) && ch != '-')
				break;
		}
		try
		{
			return Long.parseLong(s.substring(valueIndex, end));
		}
		catch(Exception ex)
		{
			return 0L;
		}
	}
	
	// Reads the string following "key":" in a flat JSON text, empty if absent
	static String getStringField(final String s, final String key)
	{
		if(s == null)
			return "";
		final int keyIndex = s.indexOf(new StringBuffer().append('\"').append(key).append("\":\"").toString());
		if(keyIndex < 0)
			return "";
		// The offset also skips the value's opening quote, and the value runs to the next quote
		// character.
		final int valueIndex = keyIndex + key.length() + 4;
		final int endIndex = s.indexOf('\"', valueIndex);
		return (endIndex < 0) ? "" : s.substring(valueIndex, endIndex);
	}
	
	static String formatMoney(final int value)
	{
		final StringBuffer sb = new StringBuffer(String.valueOf(value));
		// Dots go in every three digits from the right; 1000000 becomes "1000.000" and then
		// "1.000.000".
		for(int i = sb.length() - 3; i > 0; i -= 3)
			sb.insert(i, '.');
		return sb.toString();
	}
}
