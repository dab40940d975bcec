// Stand-in for the product's Parse back end: email adapter.
//
// Nothing is sent. Every mail parse-server wants to send (password reset,
// email verification, Parse.Cloud.sendEmail from cloud code) is appended as one
// JSON line to a file, so tests can read what "would have been mailed":
//   $MAIL_LOG_FILE, else $TMPDIR/parse-standin-mails.jsonl, else /tmp/parse-standin-mails.jsonl
//
// parse-server's mail adapter interface: sendMail({ to, subject, text, ... }) is
// required; sendVerificationEmail({ link, appName, user }) and
// sendPasswordResetEmail({ link, appName, user }) are optional overrides (when
// present parse-server calls them instead of building a default text mail).
'use strict';

const fs = require('fs');
const path = require('path');

function defaultMailFile() {
  if (process.env.MAIL_LOG_FILE) return process.env.MAIL_LOG_FILE;
  return path.join(process.env.TMPDIR || '/tmp', 'parse-standin-mails.jsonl');
}

function userInfo(user) {
  if (!user) return {};
  const get = (k) => (typeof user.get === 'function' ? user.get(k) : user[k]);
  return {
    objectId: user.id || user.objectId,
    username: get('username'),
    email: get('email'),
  };
}

class RecordingMailAdapter {
  constructor(options = {}) {
    this.file = options.file || defaultMailFile();
    this.fromAddress = options.fromAddress || 'no-reply@driverapp.invalid';
  }

  _record(kind, mail) {
    const entry = { time: new Date().toISOString(), kind, from: this.fromAddress, ...mail };
    try {
      fs.mkdirSync(path.dirname(this.file), { recursive: true });
      fs.appendFileSync(this.file, JSON.stringify(entry) + '\n');
    } catch (e) {
      console.error('[mail-adapter] could not record mail:', e.message);
    }
    console.log(`[mail-adapter] ${kind} mail to ${entry.to} recorded in ${this.file}`);
    return Promise.resolve(entry);
  }

  // Generic mail (also used by Parse.Cloud.sendEmail).
  sendMail(options = {}) {
    const { to, subject, text, html } = options;
    return this._record('mail', { to, subject, text, html });
  }

  sendPasswordResetEmail({ link, appName, user } = {}) {
    const u = userInfo(user);
    return this._record('passwordReset', {
      to: u.email,
      subject: `Password Reset for ${appName}`,
      text: `Hi,\n\nYou requested a password reset for ${appName}.\n\nClick here to reset it:\n${link}`,
      link,
      appName,
      user: u,
    });
  }

  sendVerificationEmail({ link, appName, user } = {}) {
    const u = userInfo(user);
    return this._record('verification', {
      to: u.email,
      subject: `Please verify your e-mail for ${appName}`,
      text: `Hi,\n\nYou are being asked to confirm the e-mail address ${u.email} with ${appName}\n\nClick here to confirm it:\n${link}`,
      link,
      appName,
      user: u,
    });
  }
}

// parse-server's adapter loader calls the module export with the `options`
// given in `emailAdapter: { module, options }`.
module.exports = function createMailAdapter(options) {
  return new RecordingMailAdapter(options);
};
module.exports.RecordingMailAdapter = RecordingMailAdapter;
module.exports.defaultMailFile = defaultMailFile;
