// The masjid's screen: /tv/<slug>/ on a TV, /p/<slug>/?display on a tablet held upright.
(function () {
  'use strict';
  var slug = location.pathname.split('/')[2];
  var NAMES = ['fajr', 'sunrise', 'dhuhr', 'asr', 'maghrib', 'isha'];
  var LABELS = { fajr: 'Fajr', sunrise: 'Sunrise', dhuhr: 'Dhuhr', asr: 'Asr', maghrib: 'Maghrib', isha: 'Isha' };
  var data = null, offset = 0, day = null, times = null, played = {};
  var audio = new Audio();

  function $(id) { return document.getElementById(id); }
  function now() { return new Date(Date.now() + offset); }
  function zone() {
    var tz = data && data.settings.timezone;
    try { new Intl.DateTimeFormat('en', { timeZone: tz }); return tz; } catch (e) { return undefined; }
  }
  function fileUrl(id) { return id && data.files[id] ? data.files[id].url : null; }
  function hhmm(d, seconds) {
    var o = { timeZone: zone(), hour: '2-digit', minute: '2-digit', hour12: false };
    if (seconds) o.second = '2-digit';
    return new Intl.DateTimeFormat('en-GB', o).format(d);
  }
  // The calendar day in the masjid's time zone, as the local Date adhan expects.
  function today() {
    var parts = new Intl.DateTimeFormat('en-CA', { timeZone: zone(), year: 'numeric', month: '2-digit', day: '2-digit' })
      .format(now()).split('-');
    return new Date(+parts[0], +parts[1] - 1, +parts[2]);
  }

  function load() {
    return Promise.all([
      fetch('/api/tv/' + slug + '/').then(function (r) { return r.json(); }),
      fetch('/api/time').then(function (r) { return r.json(); }).catch(function () { return null; })
    ]).then(function (res) {
      if (res[1] && typeof res[1].now === 'number') offset = res[1].now - Date.now();
      if (res[0].error) { $('notice').textContent = res[0].error; $('notice').hidden = false; return; }
      data = res[0];
      show();
    });
  }
  window.__mtvRefresh = load;

  function show() {
    var s = data.settings;
    $('name').textContent = s.name || '';
    document.title = s.name || 'Masjid TV';
    var logo = fileUrl(s.logo);
    $('logo').hidden = !logo;
    if (logo) $('logo').src = logo;
    var list = $('announcements');
    list.textContent = '';
    (Array.isArray(s.announcements) ? s.announcements : []).forEach(function (line) {
      var li = document.createElement('li');
      li.textContent = line;
      list.appendChild(li);
    });
    $('donation-text').textContent = s.donation || '';
    var qr = fileUrl(s.qr);
    $('qr').hidden = !qr;
    if (qr) $('qr').src = qr;
    var sound = fileUrl(s.sound);
    if (sound && audio.getAttribute('src') !== sound) audio.src = sound;
    if (!sound) audio.removeAttribute('src');
    day = null;
    tick();
  }

  function prayerTimes() {
    var s = data.settings;
    if (typeof s.lat !== 'number' || typeof s.lng !== 'number') return null;
    var method = adhan.CalculationMethod[s.method] || adhan.CalculationMethod.MuslimWorldLeague;
    return new adhan.PrayerTimes(new adhan.Coordinates(s.lat, s.lng), today(), method());
  }

  function tick() {
    if (!data) return;
    var t = now();
    $('clock').textContent = hhmm(t, true);
    var key = today().toDateString();
    if (key !== day) { day = key; times = prayerTimes(); played = {}; }
    var box = $('times');
    box.textContent = '';
    $('notice').hidden = !!times;
    if (!times) { $('notice').textContent = 'Set the masjid\u2019s location in setup to show the prayer times.'; return; }
    var next = NAMES.filter(function (n) { return times[n] > t; })[0];
    NAMES.forEach(function (n) {
      var label = document.createElement('span'), time = document.createElement('span');
      label.textContent = LABELS[n];
      time.textContent = hhmm(times[n]);
      if (n === next) { label.className = 'next'; time.className = 'next'; }
      box.appendChild(label);
      box.appendChild(time);
      // The sound plays once as each prayer's time comes (not at sunrise).
      var due = t - times[n];
      if (n !== 'sunrise' && due >= 0 && due < 60000 && !played[n]) {
        played[n] = true;
        if (audio.getAttribute('src')) audio.play().catch(function () {});
      }
    });
  }

  setInterval(tick, 1000);
  load();
})();
