// The connect page the TV shows for a phone: the setup Wi-Fi to join (while it is on), the address to
// open and the PIN. It asks again every few seconds, since the address comes up after the Wi-Fi.
(function () {
  'use strict';
  function $(id) { return document.getElementById(id); }

  qrcode.stringToBytes = qrcode.stringToBytesFuncs['UTF-8'];
  var drawn = {};
  function qr(id, text) {
    if (drawn[id] === text) return;
    drawn[id] = text;
    if (!text) { $(id).textContent = ''; return; }
    var q = qrcode(0, 'M');
    q.addData(text);
    q.make();
    $(id).innerHTML = q.createSvgTag({ cellSize: 4, margin: 2, scalable: true });
  }
  // Special characters in a Wi-Fi QR code's fields are escaped with a backslash.
  function esc(s) { return String(s).replace(/([\\;,:"])/g, '\\$1'); }

  function refresh() {
    fetch('/api/local/connect').then(function (r) { return r.json(); }).then(function (c) {
      $('wifi').hidden = !c.on;
      $('open-title').textContent = c.on ? '2. Open this address' : 'Open this address';
      if (c.on) {
        $('ssid').textContent = c.ssid;
        $('passphrase').textContent = c.passphrase;
        qr('wifi-qr', 'WIFI:T:WPA;S:' + esc(c.ssid) + ';P:' + esc(c.passphrase) + ';;');
      }
      $('address').textContent = c.address || 'Waiting for the address\u2026';
      qr('address-qr', c.address || '');
      $('pin').textContent = c.pin;
    }).catch(function () {});
  }

  refresh();
  setInterval(refresh, 3000);
})();
