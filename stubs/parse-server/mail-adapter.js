// Stand-in for the product's Parse back end: email adapter.
//
// Nothing is sent. Every mail parse-server wants to send (the password reset) is appended as one
// JSON line to $MAIL_LOG_FILE, else /tmp/parse-standin-mails.jsonl.
'use strict';

const fs = require('fs');

// parse-server's adapter loader calls the module export with the `options` given in
// `emailAdapter: { module, options }`; sendMail({ to, subject, text }) is the one member it needs.
module.exports = function createMailAdapter(options = {}) {
  const file = process.env.MAIL_LOG_FILE || '/tmp/parse-standin-mails.jsonl';
  return {
    sendMail({ to, subject, text } = {}) {
      fs.appendFileSync(file, JSON.stringify({ time: new Date().toISOString(), from: options.fromAddress, to, subject, text }) + '\n');
      return Promise.resolve();
    },
  };
};
