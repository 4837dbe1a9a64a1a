// The setup site, served by the TV: sign in with the TV's PIN, then edit the masjid's settings and files.
(function () {
  'use strict';
  var settings = {};
  var FIELDS = ['name', 'timezone', 'method', 'donation'];

  function $(id) { return document.getElementById(id); }

  // A request to the TV; resolves with the JSON body, or rejects with the server's error text.
  function api(method, path, body, type) {
    var init = { method: method, headers: {}, credentials: 'same-origin' };
    if (body !== undefined) {
      init.body = type ? body : JSON.stringify(body);
      init.headers['Content-Type'] = type || 'application/json';
    }
    return fetch(path, init).then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (j) {
        if (!r.ok) throw new Error(j.error || 'The TV answered ' + r.status);
        return j;
      });
    });
  }

  function fail(e) { $('error').textContent = e.message; $('error').hidden = false; }
  function clear() { $('error').hidden = true; }

  function start() {
    api('GET', '/api/auth/me').then(function (me) {
      if (me.user) open(); else { $('setup').hidden = true; $('signin').hidden = false; }
    }).catch(fail);
  }

  function open() {
    $('signin').hidden = true;
    $('setup').hidden = false;
    api('GET', '/api/masjid').then(function (r) {
      settings = r.masjid.settings || {};
      FIELDS.forEach(function (f) { $(f).value = typeof settings[f] === 'string' ? settings[f] : ''; });
      $('method').value = settings.method || 'MuslimWorldLeague';
      $('lat').value = typeof settings.lat === 'number' ? settings.lat : '';
      $('lng').value = typeof settings.lng === 'number' ? settings.lng : '';
      $('announcements').value = (Array.isArray(settings.announcements) ? settings.announcements : []).join('\n');
      files(r.files, r.usage, r.quota);
    }).catch(fail);
  }

  function files(list, usage, quota) {
    var mb = function (n) { return (n / 1048576).toFixed(1) + ' MB'; };
    $('usage').textContent = mb(usage) + ' used of ' + mb(quota);
    var ul = $('files');
    ul.textContent = '';
    list.forEach(function (f) {
      var li = document.createElement('li');
      li.textContent = f.kind + ': ' + f.name + ' (' + Math.ceil(f.size / 1024) + ' KB)';
      var del = document.createElement('button');
      del.type = 'button';
      del.textContent = 'Delete';
      del.addEventListener('click', function () {
        clear();
        api('DELETE', '/api/masjid/files/' + f.id).then(open).catch(fail);
      });
      li.appendChild(del);
      ul.appendChild(li);
    });
  }

  function save() {
    var s = Object.assign({}, settings);
    FIELDS.forEach(function (f) { s[f] = $(f).value.trim(); });
    ['lat', 'lng'].forEach(function (f) {
      var v = parseFloat($(f).value);
      if (isNaN(v)) delete s[f]; else s[f] = v;
    });
    s.announcements = $('announcements').value.split('\n')
      .map(function (l) { return l.trim(); }).filter(Boolean);
    return api('PUT', '/api/masjid/settings', { settings: s }).then(function (r) { settings = r.settings; });
  }

  (window.adhan && Object.keys(window.adhan.CalculationMethod) || ['MuslimWorldLeague']).forEach(function (m) {
    var o = document.createElement('option');
    o.value = o.textContent = m;
    $('method').appendChild(o);
  });

  $('signin').addEventListener('submit', function (e) {
    e.preventDefault();
    clear();
    api('POST', '/api/auth/pin', { pin: $('pin').value }).then(open).catch(fail);
  });

  $('settings').addEventListener('submit', function (e) {
    e.preventDefault();
    clear();
    save().then(function () { $('saved').textContent = 'Saved'; }).catch(fail);
  });

  Array.prototype.forEach.call(document.querySelectorAll('input[type=file]'), function (input) {
    input.addEventListener('change', function () {
      var file = input.files[0];
      if (!file) return;
      clear();
      var kind = input.getAttribute('data-kind');
      api('POST', '/api/masjid/files?kind=' + kind + '&name=' + encodeURIComponent(file.name), file,
        'application/octet-stream')
        .then(function (r) { settings[kind] = r.file.id; return save(); })
        .then(open)
        .catch(fail)
        .then(function () { input.value = ''; });
    });
  });

  $('signout').addEventListener('click', function () {
    api('POST', '/api/auth/logout', {}).then(start).catch(fail);
  });

  start();
})();
