// Stand-in for the product's Parse back end.
//
// Express app on 127.0.0.1:$PARSE_PORT (default 1337):
//   /parse    ParseServer (PostgreSQL storage, cloud code in cloud/main.js)
//   /public   static files from ./public
// Start/stop with start.sh / stop.sh; seed data lives in seed.js.
'use strict';

const path = require('path');
// Log to stdout only (start.sh redirects it to /tmp/parse-standin.log): no
// ./logs folder. parse-server's default logger reads this env var when the
// module is loaded, so it must be set before require('parse-server').
// Set PARSE_SERVER_LOGS_FOLDER=<dir> to get file logs again.
if (!process.env.PARSE_SERVER_LOGS_FOLDER) process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER === 'null' ? null : process.env.PARSE_SERVER_LOGS_FOLDER;
const express = require('express');
const { ParseServer } = require('parse-server');

const HOST = process.env.PARSE_HOST || '127.0.0.1';
const PORT = parseInt(process.env.PARSE_PORT || '1337', 10);
const SERVER_URL = process.env.SERVER_URL || `http://127.0.0.1:${PORT}/parse`;

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  appId: process.env.APP_ID || 'driverapp',
  clientKey: process.env.CLIENT_KEY || 'driverclientkey',
  masterKey: process.env.MASTER_KEY || 'drivermasterkey',
  serverURL: SERVER_URL,
  publicServerURL: process.env.PUBLIC_SERVER_URL || SERVER_URL,
  appName: process.env.APP_NAME || 'Driver App (stand-in)',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  allowCustomObjectId: true, // seed.js creates rows with fixed objectIds
  enableAnonymousUsers: false,
  // Registration uploads the document photos before the driver's user exists.
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  filesAdapter: new (require('@parse/fs-files-adapter'))({ filesSubDirectory: 'files' }),
  logsFolder: LOGS_FOLDER,
  emailAdapter: {
    module: path.join(__dirname, 'mail-adapter.js'),
    options: { fromAddress: process.env.MAIL_FROM || 'no-reply@driverapp.invalid' },
  },
};

async function main() {
  const app = express();

  app.use('/public', express.static(path.join(__dirname, 'public')));
  // Other addresses of the product's server that the app calls: one file each in routes/,
  // exporting (app) => { app.get(...) }.
  const routes = path.join(__dirname, 'routes');
  for (const f of require('fs').readdirSync(routes).filter((n) => n.endsWith('.js')).sort()) {
    require(path.join(routes, f))(app);
  }

  const server = new ParseServer(config);
  await server.start();
  app.use('/parse', server.app);

  app.listen(PORT, HOST, () => {
    console.log(`[parse-standin] listening on http://${HOST}:${PORT} (Parse at ${SERVER_URL}, appId ${config.appId})`);
  });
}

main().catch((err) => {
  console.error('[parse-standin] failed to start:', err);
  process.exit(1);
});
