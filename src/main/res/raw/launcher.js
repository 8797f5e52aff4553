var library = [], found = [];
function $(id) { return document.getElementById(id); }
function showError(message) { $('error').textContent = message; }
function fill(link) { $('address').value = link; showError(''); hint(); }
function hint() { $('hint').textContent = Leka.origin($('address').value); }
function loadLibrary() {
  try { library = JSON.parse(Leka.loadLibrary() || '[]'); } catch (e) { library = []; }
  if (!Array.isArray(library)) library = [];
  render();
}
function saveLibrary() {
  if (!Leka.library(JSON.stringify(library))) {
    loadLibrary();
    showError('Your saved desktops changed elsewhere, so the list was reloaded.');
  }
}
function remember(origin, home) {
  if (library.indexOf(origin) < 0) { library.push(origin); saveLibrary(); }
  $('status').textContent = home ? 'Back from ' + origin : 'Connected to ' + origin;
  render();
}
function openedDesktop(origin) { showError(''); $('status').textContent = 'Opening ' + origin; }
function item(list, label, origin) {
  var button = document.createElement('button');
  button.textContent = label;
  button.onclick = function () { Leka.connect(origin); };
  var li = document.createElement('li');
  li.appendChild(button);
  list.appendChild(li);
}
function render() {
  $('saved').textContent = '';
  library.forEach(function (origin) { item($('saved'), origin, origin); });
  $('found').textContent = '';
  found.forEach(function (device) {
    item($('found'), device.name + ' (' + device.deviceType + ')' + (device.requiresAuth ? ', locked' : '')
      + (device.viewing ? ', being viewed' : ''), device.origin);
  });
}
function updateDevices(text) {
  var update = JSON.parse(text);
  found = update.devices;
  $('status').textContent = update.done ? found.length + ' found' : 'Looking for desktops…';
  render();
}
function resumeDiscovery() { loadLibrary(); Leka.refresh(JSON.stringify(library)); }
function pauseDiscovery() { $('status').textContent = ''; }
function handleBack() {
  if (!$('error').textContent) return false;
  showError('');
  return true;
}
function networkEvent(fields) {
  if (fields[0] === 'state') {
    var row = document.querySelector('[data-network="' + fields[1] + '"] .state');
    if (row) row.textContent = fields[2];
    $('networkStatus').textContent = fields[3] || '';
  } else {
    $('networkStatus').textContent = fields.slice(1).join(' ');
  }
}
$('connectForm').onsubmit = function (event) { event.preventDefault(); Leka.connect($('address').value); };
$('address').oninput = hint;
$('paste').onclick = function () { Leka.paste(); };
$('light').onchange = function () {
  document.documentElement.dataset.theme = this.checked ? 'light' : 'dark';
  Leka.appearance(this.checked);
};
document.querySelectorAll('[data-network] button').forEach(function (button) {
  button.onclick = function () { Leka.network(button.dataset.action, button.parentNode.dataset.network); };
});
$('verify').onclick = function () { Leka.network('verify', $('code').value); };
$('account').onclick = function () { Leka.network('account', ''); };
loadLibrary();
