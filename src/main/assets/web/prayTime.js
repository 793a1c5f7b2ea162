// Today's prayer times, worked out from the sun's position for a date and place. The timetable
// page of SplashScreenActivity and PrayerTimeWidget calls setCalcMethod, setAsrMethod and
// setTimeFormat with the saved settings, then getPrayerTimes(date, lat, lng, timeZone), whose
// seven texts come in the order of timeNames.
var prayTime = (function () {
	// Each calculation method's twilight angles below the horizon, numbered as the settings'
	// calcu_array lists them. maghrib: a method whose Maghrib waits for that angle instead of
	// sunset; ishaMinutes: Isha that many minutes after Maghrib instead of at an angle.
	var methods = [
		{ name: 'Jafari', fajr: 16, maghrib: 4, isha: 14 },
		{ name: 'Karachi', fajr: 18, isha: 18 },
		{ name: 'ISNA', fajr: 15, isha: 15 },
		{ name: 'Muslim World League', fajr: 18, isha: 17 },
		{ name: 'Umm al-Qura, Makkah', fajr: 18.5, ishaMinutes: 90 },
		{ name: 'Egyptian General Authority', fajr: 19.5, isha: 17.5 },
		{ name: 'Tehran', fajr: 17.7, maghrib: 4.5, isha: 14 }
	];
	var SUNRISE = 0.833; // refraction and the sun's radius
	var method = methods[3], asrFactor = 1, timeFormat = 0;

	var rad = Math.PI / 180;
	function sin(d) { return Math.sin(d * rad); }
	function cos(d) { return Math.cos(d * rad); }
	function tan(d) { return Math.tan(d * rad); }
	function asin(x) { return Math.asin(x) / rad; }
	function acos(x) { return Math.acos(x) / rad; }
	function atan2(y, x) { return Math.atan2(y, x) / rad; }
	function acot(x) { return Math.atan(1 / x) / rad; }
	function fix(a, b) { return a - b * Math.floor(a / b); }

	// Julian day of a calendar date at 0h UT
	function julianDay(year, month, day) {
		if (month <= 2) {
			year -= 1;
			month += 12;
		}
		var century = Math.floor(year / 100);
		var gregorian = 2 - century + Math.floor(century / 4);
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + gregorian - 1524.5;
	}

	// The sun's declination (degrees) and the equation of time (hours) at Julian day jd
	function sun(jd) {
		var d = jd - 2451545.0;
		var anomaly = fix(357.529 + 0.98560028 * d, 360);
		var meanLongitude = fix(280.459 + 0.98564736 * d, 360);
		var longitude = fix(meanLongitude + 1.915 * sin(anomaly) + 0.020 * sin(2 * anomaly), 360);
		var obliquity = 23.439 - 0.00000036 * d;
		var rightAscension = fix(atan2(cos(obliquity) * sin(longitude), cos(longitude)) / 15, 24);
		return {
			declination: asin(sin(obliquity) * sin(longitude)),
			equation: fix(meanLongitude / 15 - rightAscension + 12, 24) - 12
		};
	}

	function noon(jd, hour) {
		return fix(12 - sun(jd + hour / 24).equation, 24);
	}

	// The hour, near the guess, at which the sun stands angle degrees below the horizon: before
	// noon in the morning, after it otherwise
	function hourAt(jd, guess, angle, lat, morning) {
		var declination = sun(jd + guess / 24).declination;
		var hourAngle = acos((-sin(angle) - sin(declination) * sin(lat)) / (cos(declination) * cos(lat))) / 15;
		return noon(jd, guess) + (morning ? -hourAngle : hourAngle);
	}

	// Asr: when a thing's shadow is asrFactor times its length plus its shadow at noon
	function asrAt(jd, guess, lat) {
		var declination = sun(jd + guess / 24).declination;
		return hourAt(jd, guess, -acot(asrFactor + tan(Math.abs(lat - declination))), lat, false);
	}

	function twoDigits(n) {
		return (n < 10 ? '0' : '') + n;
	}

	// Rounded to the minute; 0 gives "HH:MM" on 24 hours, 1 gives "H:MM" on 12 hours
	function formatTime(time) {
		if (isNaN(time))
			return '-----';
		time = fix(time + 0.5 / 60, 24);
		var hours = Math.floor(time), minutes = Math.floor((time - hours) * 60);
		if (timeFormat == 1)
			return ((hours + 11) % 12 + 1) + ':' + twoDigits(minutes);
		return twoDigits(hours) + ':' + twoDigits(minutes);
	}

	return {
		timeNames: ['Fajr', 'Sunrise', 'Dhuhr', 'Asr', 'Sunset', 'Maghrib', 'Isha'],

		setCalcMethod: function (n) { method = methods[n]; },
		setAsrMethod: function (n) { asrFactor = n + 1; },
		setTimeFormat: function (n) { timeFormat = n; },

		getPrayerTimes: function (date, lat, lng, timeZone) {
			var jd = julianDay(date.getFullYear(), date.getMonth() + 1, date.getDate()) - lng / 360;
			// Worked out twice, the second time with the sun's position at the first answers
			var times = [5, 6, 12, 13, 18, 18, 18];
			for (var pass = 0; pass < 2; pass++) {
				times = [
					hourAt(jd, times[0], method.fajr, lat, true),
					hourAt(jd, times[1], SUNRISE, lat, true),
					noon(jd, times[2]),
					asrAt(jd, times[3], lat),
					hourAt(jd, times[4], SUNRISE, lat, false),
					hourAt(jd, times[5], method.maghrib || SUNRISE, lat, false),
					method.ishaMinutes ? NaN : hourAt(jd, times[6], method.isha, lat, false)
				];
			}
			if (method.ishaMinutes)
				times[6] = times[5] + method.ishaMinutes / 60;
			var texts = [];
			for (var i = 0; i < times.length; i++)
				texts.push(formatTime(times[i] + timeZone - lng / 15));
			return texts;
		}
	};
})();
