// Stand-in for the product's Parse back end: seed data.
//
// Idempotent: every row has a FIXED objectId; it is created when missing and
// updated (fields overwritten) when it already exists. Uses the parse/node SDK
// with the master key (the server runs with allowCustomObjectId: true so that
// a create may carry its own objectId).
//
// Seed data: every file in seed/ exports an array of rows
//   { className: 'SomeClass', objectId: 'fixedid0001', fields: { ... } }
// loaded in the order of their names, after the rows below.
// Pointers / dates etc. may be given in REST JSON form, e.g.
//   { __type: 'Pointer', className: 'Config', objectId: 'appconfig01' }
// Run: node seed.js   (start.sh runs it after the server is up)
'use strict';

const Parse = require('parse/node');

const PORT = process.env.PARSE_PORT || '1337';
const SERVER_URL = process.env.SERVER_URL || `http://127.0.0.1:${PORT}/parse`;
const APP_ID = process.env.APP_ID || 'driverapp';
const CLIENT_KEY = process.env.CLIENT_KEY || 'driverclientkey';
const MASTER_KEY = process.env.MASTER_KEY || 'drivermasterkey';

// ---- seed rows: append here -------------------------------------------------
const SEED_DIR = require('path').join(__dirname, 'seed');
const SEED = [
  { className: 'Config', objectId: 'appconfig01', fields: { name: 'default' } },
].concat(...require('fs').readdirSync(SEED_DIR).filter((f) => f.endsWith('.js')).sort()
  .map((f) => require(require('path').join(SEED_DIR, f))));
// -----------------------------------------------------------------------------

Parse.initialize(APP_ID, CLIENT_KEY, MASTER_KEY);
Parse.serverURL = SERVER_URL;
// Makes the SDK send POST /classes/<Class> with objectId in the body for new
// objects (and PUT /classes/<Class>/<id> for fetched ones).
Parse.allowCustomObjectId = true;

// Create className/objectId with `fields` when missing, else update it.
// Returns 'created' or 'updated'.
async function upsert(className, objectId, fields) {
  const decoded = {};
  for (const [k, v] of Object.entries(fields || {})) decoded[k] = Parse._decode(k, v);

  const existing = await new Parse.Query(className)
    .equalTo('objectId', objectId)
    .first({ useMasterKey: true })
    .catch((e) => {
      // class does not exist yet -> treat as missing
      if (e && e.code === Parse.Error.INVALID_CLASS_NAME) return undefined;
      throw e;
    });

  if (existing) {
    // A new password would end the user's sessions: it is set when the user is created.
    if (className === '_User') delete decoded.password;
    // What a run left on a seeded row goes, so that seeding puts the row back as it was.
    else for (const k of Object.keys(existing.attributes)) {
      if (!(k in decoded) && !['objectId', 'createdAt', 'updatedAt', 'ACL'].includes(k)) existing.unset(k);
    }
    existing.set(decoded);
    await existing.save(null, { useMasterKey: true });
    return 'updated';
  }
  // Creating with a caller-chosen objectId (allowCustomObjectId on both sides).
  const obj = new (Parse.Object.extend(className))();
  obj.id = objectId;
  obj.set(decoded);
  await obj.save(null, { useMasterKey: true, cascadeSave: false });
  return 'created';
}

// Parse keeps createdAt for itself: a seeded row's past createdAt is written in the table.
async function setCreatedAt(className, objectId, iso) {
  const { Client } = require('pg');
  const db = new Client({ connectionString: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse' });
  await db.connect();
  try {
    await db.query(`UPDATE "${className.replace(/"/g, '""')}" SET "createdAt" = $1 WHERE "objectId" = $2`, [iso, objectId]);
  } finally {
    await db.end();
  }
}

async function seed(rows = SEED) {
  // Several seed files may give fields of the same row: they are merged first.
  const merged = new Map();
  for (const row of rows) {
    const key = `${row.className}/${row.objectId}`;
    const fields = Object.assign({}, merged.has(key) ? merged.get(key).fields : {}, row.fields);
    merged.set(key, { className: row.className, objectId: row.objectId, fields });
  }
  for (const { className, objectId, fields } of merged.values()) {
    const { createdAt, ...rest } = fields || {};
    const what = await upsert(className, objectId, rest);
    if (createdAt) await setCreatedAt(className, objectId, createdAt.iso || createdAt);
    console.log(`[seed] ${className}/${objectId} ${what}`);
  }
}

module.exports = { SEED, upsert, seed };

if (require.main === module) {
  seed().then(
    () => console.log(`[seed] done (${SEED.length} rows)`),
    (err) => {
      console.error('[seed] failed:', err && (err.message || err), err && err.code ? `(code ${err.code})` : '');
      process.exit(1);
    },
  );
}
