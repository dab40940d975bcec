// Stand-in for the product server's banks list (MobAppsService.banks).
//
// GET /banks (at the server root, outside /parse) answers
//   {"banks": [{"number": "001", "name": "Banco do Brasil S.A."}, ...]}
// ordered by number, read from the class `Banco` (fields: numero String, nome String; seed in
// seed/banks.js) through the Parse REST API of this same server.
// Mounted by server.js: require('./routes/banks.js')(app)
'use strict';

const PORT = process.env.PARSE_PORT || '1337';
const SERVER_URL = process.env.SERVER_URL || `http://127.0.0.1:${PORT}/parse`;
const APP_ID = process.env.APP_ID || 'driverapp';
const MASTER_KEY = process.env.MASTER_KEY || 'drivermasterkey';

module.exports = (app) => {
  app.get('/banks', async (req, res) => {
    try {
      const url = `${SERVER_URL}/classes/Banco?order=numero&limit=1000&keys=numero,nome`;
      const answer = await fetch(url, {
        headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY },
      });
      const body = await answer.json();
      if (!answer.ok) return res.status(502).json(body);
      res.json({ banks: body.results.map((b) => ({ number: b.numero, name: b.nome })) });
    } catch (err) {
      res.status(500).json({ error: String(err && err.message ? err.message : err) });
    }
  });
};
