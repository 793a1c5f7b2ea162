/*
 * Shows a full-screen splash that computes today's prayer times in a WebView and turns them into
 * alarms. On each resume it loads stored settings, builds an HTML page that runs prayTime.js, and
 * once the page finishes, reads the rendered table cells back through a JavaScript bridge into
 * save_times. Each time is shifted by a stored minute adjustment, kept within the chosen clock
 * format, saved, and passed to Utilities.setAlarm with flag 0 if it is still ahead today and 1 if
 * it has passed. A tap starts a thread that opens PrayerTimeActivity, and pausing finishes the
 * activity.
 */
package com.dravitor.prayertime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Random;

public class SplashScreenActivity extends Activity
{
	RelativeLayout splash;
	WebView webview;

	/**
	 * Defaults only; initialize overwrites all six on every resume, falling back to its own
	 * literals when a stored setting is empty.
	 */
	private String latitude = "9.96";
	private String longitude = "76.33";
	private String timezone = "GMT+5.5";
	private String calculationType = "3";
	private String asrMethod = "0";
	private String timeFormat = "1";

	/**
	 * Stops repeated taps from starting more than one navigation thread; initialize resets it to
	 * null so a tap after a resume can navigate again.
	 */
	ShowPrayerTime prayerTimePage = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		splash = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		splash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (prayerTimePage == null)
				{
					prayerTimePage = new ShowPrayerTime();
					prayerTimePage.start();
				}
			}
		});

		// fetch prayer time when activity shows
		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// The bridge is reachable from page scripts as window.HTMLOUT, and each of its methods
		// receives the text of one table cell.
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The generated table uses th for the header, and each row holds a name td and
				// then a time td, so the odd td indices 1 to 13 hold the seven times in row order.
				webview.loadUrl("javascript:window.HTMLOUT.fajr(document.getElementsByTagName('td')[1].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.sunrise(document.getElementsByTagName('td')[3].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.zuhr(document.getElementsByTagName('td')[5].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.asr(document.getElementsByTagName('td')[7].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.sunset(document.getElementsByTagName('td')[9].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.magrib(document.getElementsByTagName('td')[11].innerHTML);");
				webview.loadUrl("javascript:window.HTMLOUT.isha(document.getElementsByTagName('td')[13].innerHTML);");
			}
		});

		Utilities.stop_azan(SplashScreenActivity.this);
	}

	@Override
	public void onResume()
	{
		// initialize must run first because makeHTMLPage embeds the fields, and save_times later
		// reads timeFormat when the page's onPageFinished fires.
		initialize();
		webview.loadDataWithBaseURL("file:///android-asset/web/", makeHTMLPage(), "text/html", "utf-8", null);

		displayDua();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Finishing on pause means leaving the splash ends it rather than leaving it on the back
		// stack.
		this.finish();
		super.onDestroy();
	}

	/**
	 * Each method forwards its cell text to save_times together with a fixed prayer name.
	 */
	class MyJavaScriptInterface
	{

		public void fajr(String html)
		{
			save_times(html, "Fajr");
		}

		public void sunrise(String html)
		{
			save_times(html, "Sunrise");
		}

		public void zuhr(String html)
		{
			save_times(html, "Zuhr");
		}

		public void asr(String html)
		{
			
			save_times(html, "Asr");
		}

		public void magrib(String html)
		{
			save_times(html, "Magrib");
		}

		public void sunset(String html)
		{
		
			save_times(html, "Sunset");
		}

		public void isha(String html)
		{
			save_times(html, "Isha");
		}
	}

	private void save_times(String html, String prayer)
	{
		try
		{
			int adjustment = Utilities.getAdjustment(SplashScreenActivity.this);

			// The hour is the text before the first colon and the minute is the two characters
			// after it, so "5:07 pm" gives 5 and 7; text without a colon or digits throws and is
			// caught below.
			int hour = Integer.parseInt(html.substring(0, html.indexOf(":")));
			int minute = Integer.parseInt(html.substring(html.indexOf(":") + 1,
					html.indexOf(":") + 3));

			// The minute adjustment is split by integer division, so 75 gives 1 and 15, and -70
			// gives -1 and -10 because Java truncates toward zero.
			int hourAdjustment = adjustment / 60;
			int minuteAdjustment = adjustment % 60;

			hour += hourAdjustment;
			minute += minuteAdjustment;

			// Carries minute overflow into the hour, e.g. "10:50" with 75 gives 11:65, which
			// becomes 12:05, and "5:05" with -10 gives 5:-5, which becomes 4:55.
			if (minute >= 60)
			{
				hour++;
				minute -= 60;
			} else if (minute < 0)
			{
				hour--;
				minute += 60;
			}

			// Format "0" keeps the hour within 0 to 23; otherwise it is kept within 1 to 12 for
			// display.
			if (timeFormat.equalsIgnoreCase("0"))
			{
				if (hour > 23)
				{
					hour -= 24;
				} else if (hour < 0)
				{
					hour += 24;
				}
			} else
			{

				// In the 12-hour case, 12:50 with an adjustment of 20 becomes 13:10 and then 1:10.
				if (hour > 12)
				{
					hour -= 12;
				}
			}

			// The calendar starts at the current moment, and adding zero days keeps today's date,
			// so the prayer is compared against today.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, 0);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);

			String hourStr, minuteStr;

			// Padding keeps the text two digits wide, so hour 9 and minute 5 give "09:05".
			if (hour < 10)
				hourStr = "0" + hour;
			else
				hourStr = "" + hour;

			if (minute < 10)
				minuteStr = "0" + minute;
			else
				minuteStr = "" + minute;

			// In 12-hour text the hour carries no AM/PM, so Fajr, Sunrise and a Zuhr at 11 or 12
			// are taken as morning hours and the rest get +12 for the alarm time.
			if (timeFormat.equalsIgnoreCase("1"))
			{
				// 12 hour format
				if (prayer.equalsIgnoreCase("Fajr") || prayer.equalsIgnoreCase("Sunrise")
						|| (prayer.equalsIgnoreCase("Zuhr") && hour >= 11))
				{
					cal.set(Calendar.HOUR_OF_DAY, hour);
				} else
					cal.set(Calendar.HOUR_OF_DAY, hour + 12);
			} else
			{
				cal.set(Calendar.HOUR_OF_DAY, hour);
			}

			// Comparing with a fresh current time decides the flag; each passed prayer also
			// overwrites the saved current prayer, so the last passed one processed is the one
			// that remains.
			if (cal.after(Calendar.getInstance()))
			{
				Utilities.setAlarm(SplashScreenActivity.this, hourStr + ":" + minuteStr, prayer,
						0);
			} else
			{
				Utilities.setAlarm(SplashScreenActivity.this, hourStr + ":" + minuteStr, prayer,
						1);

				Utilities.saveCurrentPrayer(SplashScreenActivity.this, prayer);
			}

			// The stored text and the alarm both take the adjusted and zero-padded time.
			Utilities.savePrayerTimes(SplashScreenActivity.this, prayer,
					hourStr + ":" + minuteStr);

		} catch (Exception e)
		{
			// A failure for one cell only skips that prayer; the other bridge calls still run.
			Log.e("save prayer", "err " + e.getLocalizedMessage());
			e.printStackTrace();
		}

	}

	private void initialize()
	{
		latitude = Utilities.getSettings(SplashScreenActivity.this, "latitude");
		if (latitude.equalsIgnoreCase(""))
			latitude = "9.96";

		longitude = Utilities
				.getSettings(SplashScreenActivity.this, "longitude");
		if (longitude.equalsIgnoreCase(""))
			longitude = "76.33";

		timezone = Utilities.getTimeZone(SplashScreenActivity.this);
		if (timezone.equalsIgnoreCase(""))
			timezone = "GMT+5.5";
		calculationType = Utilities
				.getCalculationMethod(SplashScreenActivity.this);
		if (calculationType.equalsIgnoreCase(""))
			calculationType = "3";
		asrMethod = Utilities.getAsrMethod(SplashScreenActivity.this);
		if (asrMethod.equalsIgnoreCase(""))
			asrMethod = "0";
		timeFormat = Utilities.getTimeFormat(SplashScreenActivity.this);
		if (timeFormat.equalsIgnoreCase(""))
			timeFormat = "0";

		// This clears the current prayer so that save_times can set it again from the times that
		// have already passed; before the first prayer of the day it stays empty.
		Utilities.saveCurrentPrayer(SplashScreenActivity.this, "");

		prayerTimePage = null;
	}

	private String makeHTMLPage()
	{
		String indexPage = "", zone = "";

		// "auto" is passed through as it is; otherwise the GMT prefix is stripped, so "GMT+5.5"
		// becomes "+5.5", and that text is inserted unquoted into the getPrayerTimes call.
		if (timezone.equalsIgnoreCase("auto"))
			zone = timezone;
		else
			zone = timezone.replaceAll("GMT", "");

		// Settings are concatenated into the script as bare tokens, so they must form valid
		// JavaScript arguments. The loop writes two rows per pass and guards the second row for
		// odd counts.
		indexPage = "<html>\n"
				+ " <head> <title> Daily Prayer Timetable </title>\n"
				+ "<style>\n"
				+ "body, td, th {font-family: verdana; font-size: 19px; color: #404040;}\n"
				+ "#timetable {border-width: 0px; border-style: outset; border-collapse: collapse; border-color: gray;}\n"
				+ "#timetable td, #timetable th {border-width: 0px; border-spacing: 8px; padding: 4px; border-style: inset; border-color: #CCCCCC;}\n"
				+ "#timetable th {color:black; text-align: center; font-weight: bold; background-color:white;}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body><br><br><div align=\"center\" id=\"table\"></div>\n"
				+ "<script type=\"text/javascript\" src=\"file:///android_asset/web/prayTime.js\"></script>"
				+ "\n"
				+ "<script type=\"text/javascript\">\n"
				+ "   var date = new Date(); // today\n"
				+ "   prayTime.setCalcMethod("
				+ calculationType
				+ ");\n"
				+ "   prayTime.setAsrMethod("
				+ asrMethod
				+ ");\n"
				+ "   prayTime.setTimeFormat("
				+ timeFormat
				+ ");\n"
				+ " var times = prayTime.getPrayerTimes(date," + latitude + ","
				+ longitude + "," + zone + ");\n"
				+ " var str = '<table width=\"75%\" id=\"timetable\">';\n"
				+ " str += '<tr><th colspan=\"2\">'+ date.toLocaleDateString()+ '</th></tr>';\n"
				+ " for(var i = 0; i < times.length; i+=2)\n {\n"

				+ "     str += '<tr  bgcolor=#88bbbb><td>'+ prayTime.timeNames[i]+ '</td>';\n"
				+ "     str += '<td width=\"50%\">'+ times[i]+ '</td></tr>';\n"
				+ "       if(i+1<times.length) { \n"
				+ "       str += '<tr  bgcolor=#FFF4F4><td>'+ prayTime.timeNames[i+1]+ '</td>';\n"
				+ "       str += '<td width=\"50%\">'+ times[i+1]+ '</td></tr>';\n"
				+ "        }\n"
				+ " }\n"
				+ " str += '</table>';\n"
				+ " document.getElementById('table').innerHTML = str;\n"
				+

				"</script>\n" + "</body></html>\n";

		return indexPage;
	}

	private void displayDua()
	{
		String[] duas = getResources().getStringArray(R.array.duas);

		final Random r = new Random();
		// One dua is picked at random for each resume; an empty array would make nextInt throw.
		String dua = duas[r.nextInt(duas.length)];

		((TextView) findViewById(R.id.duaTV)).setText(dua);

	}

	/**
	 * Waits 200 ms and then starts PrayerTimeActivity from this background thread; an interruption
	 * only cuts the wait short.
	 */
	public class ShowPrayerTime extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(200);
			} catch (InterruptedException e)
			{
			}

			Intent next = new Intent(SplashScreenActivity.this,
					PrayerTimeActivity.class);
			startActivity(next);
		}
	}
}
