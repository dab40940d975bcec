// Cloud functions of the driver's pay-in-app account and bank account (core/ParseDriver.kt,
// core/Driver.kt), computed from the rows of seed/driver.js:
//   PayInAppToken: token, user -> _User (requestToken hands them out).
//   Splitter <splitter>: transferFee, monday..friday.   PayInAppEntry: splitter, amount, releaseDate.
//   PayInAppCashout: splitter, amount, status.          Taxista: user, bankAccounts, automaticWithdraw.
'use strict';

const nodeCrypto = require('crypto');

const master = { useMasterKey: true };
const round = (n) => Math.round(n * 100) / 100;
const dayOf = (d) => d.toISOString().slice(0, 10);
const firstSplitter = (value) => [].concat(value || [])[0];

async function checkToken(token) {
  const row = await new Parse.Query('PayInAppToken').equalTo('token', token || '').first(master);
  if (!row) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid token');
}

async function balanceOf(splitter) {
  const now = new Date();
  const entries = await new Parse.Query('PayInAppEntry').equalTo('splitter', splitter).limit(1000).find(master);
  const cashouts = await new Parse.Query('PayInAppCashout').equalTo('splitter', splitter)
    .notEqualTo('status', 'failed').limit(1000).find(master);
  const released = entries.filter((e) => e.get('releaseDate') <= now).reduce((s, e) => s + e.get('amount'), 0);
  const future = entries.filter((e) => e.get('releaseDate') > now).reduce((s, e) => s + e.get('amount'), 0);
  const paidOut = cashouts.reduce((s, c) => s + c.get('amount'), 0);
  return { available: round(released - paidOut), future: round(future) };
}

Parse.Cloud.define('requestToken', async (request) => {
  const user = await new Parse.Query(Parse.User).get(request.params.userId, master);
  const token = nodeCrypto.randomBytes(16).toString('hex');
  const row = new Parse.Object('PayInAppToken');
  row.set({ token, user });
  await row.save(null, master);
  return token;
});

Parse.Cloud.define('getSplittersBalance', async (request) => {
  await checkToken(request.params.token);
  const splitters = [].concat(request.params.splitters || []);
  let transferFee = 0, available = 0, future = 0;
  for (const id of splitters) {
    const splitter = await new Parse.Query('Splitter').get(id, master);
    const balance = await balanceOf(id);
    transferFee = Math.max(transferFee, splitter.get('transferFee') || 0);
    available += balance.available;
    future += balance.future;
  }
  return {
    transferFee,
    currentBalance: round(available + future),
    availableBalance: round(available),
    futureBalance: round(future),
  };
});

Parse.Cloud.define('getSplitterFutureRelease', async (request) => {
  await checkToken(request.params.token);
  const entries = await new Parse.Query('PayInAppEntry').equalTo('splitter', firstSplitter(request.params.splitter))
    .greaterThan('releaseDate', new Date()).ascending('releaseDate').limit(1000).find(master);
  const days = new Map();
  entries.forEach((e) => {
    const day = dayOf(e.get('releaseDate'));
    days.set(day, round((days.get(day) || 0) + e.get('amount')));
  });
  return { days: [...days].map(([day, amount]) => ({ day, amount })) };
});

Parse.Cloud.define('getSplitterTransferences', async (request) => {
  await checkToken(request.params.token);
  const cashouts = await new Parse.Query('PayInAppCashout').equalTo('splitter', firstSplitter(request.params.splitter))
    .descending('createdAt').limit(1000).find(master);
  const days = new Map();
  cashouts.forEach((c) => {
    const day = dayOf(c.createdAt);
    if (!days.has(day)) days.set(day, []);
    days.get(day).push({ created: c.createdAt.toISOString(), status: c.get('status'), amount: c.get('amount') });
  });
  return { days: [...days].map(([day, cashoutRequests]) => ({ day, cashoutRequests })) };
});

const weekdays = ['monday', 'tuesday', 'wednesday', 'thursday', 'friday'];
const configOf = (splitter) => Object.fromEntries(
  weekdays.map((d) => [`is${d[0].toUpperCase()}${d.slice(1)}`, !!splitter.get(d)]));

Parse.Cloud.define('getSplitterConfig', async (request) => {
  await checkToken(request.params.token);
  return configOf(await new Parse.Query('Splitter').get(firstSplitter(request.params.splitter), master));
});

Parse.Cloud.define('setSplitterConfig', async (request) => {
  await checkToken(request.params.token);
  const id = firstSplitter(request.params.splitter);
  const splitter = await new Parse.Query('Splitter').get(id, master);
  weekdays.forEach((d) => { if (d in request.params) splitter.set(d, !!request.params[d]); });
  await splitter.save(null, master);
  const driver = await new Parse.Query('Taxista').equalTo('splitter', id).first(master);
  if (driver) {
    driver.set('automaticWithdraw', !!splitter.get('monday'));
    await driver.save(null, master);
  }
  return configOf(splitter);
});

Parse.Cloud.define('withdrawSplitter', async (request) => {
  await checkToken(request.params.token);
  const id = firstSplitter(request.params.splitter);
  const amount = Number(request.params.amount);
  const { available } = await balanceOf(id);
  if (!(amount > 0) || amount > available) return { error: 'AMOUNT_NOT_AVAILABLE' };
  const cashout = new Parse.Object('PayInAppCashout');
  cashout.set({ splitter: id, amount, status: 'pending' });
  await cashout.save(null, master);
  return { id: cashout.id, amount, status: 'pending' };
});

Parse.Cloud.define('saveBankAccount', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
  const driver = await new Parse.Query('Taxista').equalTo('user', request.user).first(master);
  if (!driver) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Driver not found');
  const p = request.params;
  driver.set('bankAccounts', [{
    number: p.number, bank_id: p.bank_id, type: p.type, branch: p.branch, digit: p.digit, branch_digit: p.branch_digit,
  }]);
  await driver.save(null, master);
  return true;
});
