// Offline shell: shows the section named by the hash from the offline copy the app serves
// decrypted at /offline-app/data.json (409 {error: "none" | "locked"} when there is none or it
// cannot be read). "Wróć online" asks the app to reload online, echoing its documentEpoch.
(function () {
  'use strict';

  var SECTIONS = ['home', 'calendar', 'payments', 'documents', 'messages', 'students', 'vehicles'];
  var TITLES = {
    home: 'Start', calendar: 'Kalendarz jazd', payments: 'Płatności', documents: 'Dokumenty',
    messages: 'Wiadomości', students: 'Kursanci', vehicles: 'Pojazdy'
  };
  var ROLES = { kursant: 'Kursant', instruktor: 'Instruktor', wlasciciel_osk: 'Właściciel OSK' };
  var data = null;
  var onlinePending = false;

  var content = document.getElementById('content');
  var notice = document.getElementById('notice');

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text !== undefined && text !== null) node.textContent = String(text);
    return node;
  }

  function pick(row, keys) {
    for (var i = 0; i < keys.length; i++) {
      var value = row[keys[i]];
      if (value !== undefined && value !== null && String(value).trim() !== '') return String(value);
    }
    return '';
  }

  function rows(name) {
    return data && Array.isArray(data[name]) ? data[name] : [];
  }

  function money(value) {
    var number = Number(value);
    if (!isFinite(number)) return String(value);
    return number.toLocaleString('pl-PL', { minimumFractionDigits: 2, maximumFractionDigits: 2 }) + ' zł';
  }

  function showNotice(text, error) {
    notice.textContent = text;
    notice.className = error ? 'notice error' : 'notice';
    notice.hidden = !text;
  }

  function card(title) {
    var node = el('section', 'card');
    if (title) node.appendChild(el('h2', null, title));
    content.appendChild(node);
    return node;
  }

  function row(parent, main, sub, side, tag) {
    var line = el('div', 'row');
    var left = el('div');
    left.appendChild(el('div', 'main', main));
    if (sub) left.appendChild(el('div', 'sub', sub));
    line.appendChild(left);
    var right = el('div', 'side', side || '');
    if (tag) right.appendChild(tag);
    line.appendChild(right);
    parent.appendChild(line);
  }

  function empty(parent) {
    parent.appendChild(el('p', 'muted', 'Brak danych w kopii offline.'));
  }

  function lessonTag(status) {
    if (status === 'completed') return el('span', 'tag done', 'Zakończona');
    if (status === 'cancel_requested') return el('span', 'tag warn', 'Prośba o odwołanie');
    if (status === 'cancelled' || status === 'canceled') return el('span', 'tag warn', 'Odwołana');
    return null;
  }

  function sortedLessons() {
    return rows('lessons').slice().sort(function (a, b) {
      var x = a.d + ' ' + a.s, y = b.d + ' ' + b.s;
      return x < y ? -1 : x > y ? 1 : 0;
    });
  }

  function todayKey() {
    var now = new Date();
    function two(n) { return n < 10 ? '0' + n : String(n); }
    return now.getFullYear() + '-' + two(now.getMonth() + 1) + '-' + two(now.getDate());
  }

  function lessonRow(parent, lesson, withDate) {
    var person = data.role === 'kursant' ? pick(lesson, ['ins']) : pick(lesson, ['stu']);
    var sub = [person, pick(lesson, ['veh']), pick(lesson, ['plate']), pick(lesson, ['place'])]
      .filter(function (part) { return part; }).join(' · ');
    var time = lesson.s + '–' + lesson.e;
    row(parent, withDate ? lesson.d + ', ' + time : time, sub, pick(lesson, ['tp', 'topic']), lessonTag(lesson.st));
  }

  function renderHome() {
    var who = card(pick(data, ['school']) || 'OSK360');
    row(who, pick(data, ['name']) || 'Twoje konto', pick(data, ['school_place']), ROLES[data.role] || '');
    var summary = data.summary;
    if (summary && typeof summary === 'object') {
      var sum = card('Podsumowanie');
      if (summary.hours_total) row(sum, 'Godziny jazd', null, (summary.hours_done || 0) + ' / ' + summary.hours_total + ' h');
      if (summary.amount_total) row(sum, 'Wpłacono', null, money(summary.amount_paid || 0) + ' z ' + money(summary.amount_total));
      var next = summary.next_installment;
      if (next && typeof next === 'object') {
        row(sum, 'Najbliższa rata', pick(next, ['due_date']), money(next.amount || 0),
          next.overdue ? el('span', 'tag warn', 'Po terminie') : null);
      }
      if (!sum.querySelector('.row')) empty(sum);
    }
    var upcoming = card('Najbliższe jazdy');
    var today = todayKey();
    var shown = 0;
    sortedLessons().forEach(function (lesson) {
      if (shown < 3 && lesson.d >= today && lesson.st !== 'completed') {
        lessonRow(upcoming, lesson, true);
        shown++;
      }
    });
    if (!shown) empty(upcoming);
  }

  function renderCalendar() {
    var lessons = sortedLessons();
    if (!lessons.length) { empty(card(TITLES.calendar)); return; }
    var day = null, box = null;
    lessons.forEach(function (lesson) {
      if (lesson.d !== day) {
        day = lesson.d;
        box = card(day === todayKey() ? day + ' (dziś)' : day);
      }
      lessonRow(box, lesson, false);
    });
  }

  function renderPayments() {
    var installments = card('Raty');
    rows('installments').forEach(function (item) {
      row(installments, money(item.amount || 0), pick(item, ['due_date', 'date']),
        item.paid ? 'Opłacona' : '', item.overdue ? el('span', 'tag warn', 'Po terminie') : null);
    });
    if (!rows('installments').length) empty(installments);
    var payments = card('Wpłaty');
    rows('payments').forEach(function (item) {
      row(payments, money(item.amount || 0), pick(item, ['title', 'description', 'method']), pick(item, ['date', 'paid_at', 'created_at']));
    });
    if (!rows('payments').length) empty(payments);
  }

  function renderList(section, table, mainKeys, subKeys, sideKeys) {
    var box = card(TITLES[section]);
    rows(table).forEach(function (item) {
      row(box, pick(item, mainKeys) || '—', pick(item, subKeys), pick(item, sideKeys));
    });
    if (!rows(table).length) empty(box);
  }

  var RENDER = {
    home: renderHome,
    calendar: renderCalendar,
    payments: renderPayments,
    documents: function () { renderList('documents', 'documents', ['title', 'name'], ['type', 'status'], ['date', 'updated_at']); },
    messages: function () { renderList('messages', 'conversations', ['title', 'name', 'with'], ['last', 'last_message'], ['at', 'updated_at']); },
    students: function () { renderList('students', 'students', ['name'], ['phone', 'category'], ['hours', 'progress']); },
    vehicles: function () { renderList('vehicles', 'vehicles', ['name', 'model'], ['plate'], ['category', 'status']); }
  };

  var TABLES = {
    payments: ['payments', 'installments'], documents: ['documents'], messages: ['conversations'],
    students: ['students'], vehicles: ['vehicles']
  };

  function available(section) {
    var tables = TABLES[section];
    if (!tables) return true;
    return tables.some(function (table) { return Array.isArray(data[table]); });
  }

  function currentSection() {
    var hash = (location.hash || '').replace(/^#/, '');
    return SECTIONS.indexOf(hash) >= 0 ? hash : 'home';
  }

  function render() {
    var section = currentSection();
    var links = document.querySelectorAll('#nav a');
    for (var i = 0; i < links.length; i++) {
      var name = links[i].getAttribute('data-section');
      links[i].className = name === section ? 'active' : '';
      // Sections whose tables the copy does not carry (e.g. students for a kursant) are hidden.
      links[i].hidden = !!data && name !== section && !available(name);
    }
    if (!data) return;
    content.textContent = '';
    RENDER[section]();
  }

  function load() {
    fetch('/offline-app/data.json', { cache: 'no-store' }).then(function (response) {
      if (response.status === 409) {
        return response.json().then(function (body) {
          content.textContent = '';
          if (body && body.error === 'locked') {
            showNotice('Kopia offline jest zablokowana i nie da się jej odczytać na tym urządzeniu. Połącz się z internetem i zaloguj ponownie.', true);
          } else {
            showNotice('Brak kopii offline na tym urządzeniu. Połącz się z internetem i zaloguj, aby zapisać dane do użytku bez zasięgu.', true);
          }
        });
      }
      if (!response.ok) throw new Error('HTTP ' + response.status);
      var stale = response.headers.get('X-Offline-Stale') === 'true';
      var generated = Number(response.headers.get('X-Offline-Generated') || 0);
      return response.json().then(function (body) {
        data = body;
        var when = generated > 0 ? new Date(generated * 1000).toLocaleString('pl-PL') : '';
        if (stale) {
          showNotice('Dane mogą być nieaktualne' + (when ? ' (kopia z ' + when + ')' : '') + '. Połącz się z internetem, aby je odświeżyć.', false);
        } else {
          showNotice(when ? 'Dane z ' + when + '.' : '', false);
        }
        render();
      });
    }).catch(function () {
      content.textContent = '';
      showNotice('Nie udało się odczytać kopii offline.', true);
    });
  }

  // The app checks that the echoed documentEpoch is the one of this document before it reloads.
  function goOnline() {
    var bridge = window.AndroidBridge;
    if (!bridge) return;
    if (bridge.state && typeof bridge.state.documentEpoch === 'number') {
      onlinePending = false;
      bridge.post('offline-online', { documentEpoch: bridge.state.documentEpoch });
      return;
    }
    onlinePending = true;
    bridge.requestState();
  }

  window.addEventListener('osk360-native-state', function () {
    if (onlinePending) goOnline();
  });
  window.addEventListener('hashchange', render);
  document.getElementById('online').addEventListener('click', goOnline);
  render();
  load();
})();
