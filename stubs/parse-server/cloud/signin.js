// Stand-in cloud functions of the sign-in and registration screens (written from the app's calls).
//
// Rows read: _User (username, phone: digits only), Taxista (user -> _User, telefone, cpf,
// bloqueado: Boolean), Cliente (user -> _User, telefone, cpf).
'use strict';

const digits = (value) => String(value || '').replace(/\D/g, '');

async function findOne(className, key, value) {
  return new Parse.Query(className).equalTo(key, value).first({ useMasterKey: true });
}

// The account of a phone: { type: 'driver' | 'passenger' | 'none', username, blocked }.
Parse.Cloud.define('checkPhone', async (req) => {
  const phone = digits(req.params.phone);
  if (!phone) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'phone is required');

  let user = await findOne('_User', 'phone', phone);
  let driver = user ? await findOne('Taxista', 'user', user) : await findOne('Taxista', 'telefone', phone);
  let passenger = null;
  if (!user && driver) user = driver.get('user');
  if (!driver) {
    passenger = user ? await findOne('Cliente', 'user', user) : await findOne('Cliente', 'telefone', phone);
    if (!user && passenger) user = passenger.get('user');
  }
  if (user) await user.fetch({ useMasterKey: true });

  if (driver && user) {
    return { type: 'driver', username: user.get('username'), blocked: driver.get('bloqueado') === true };
  }
  if (passenger && user) return { type: 'passenger', username: user.get('username') };
  return { type: 'none' };
});

// Whether a document is already registered for a driver: params { cpf } or { telefone }.
Parse.Cloud.define('validateDoc', async (req) => {
  const { cpf, telefone } = req.params;
  if (cpf) return { exists: !!(await findOne('Taxista', 'cpf', digits(cpf))) };
  if (telefone) {
    const phone = digits(telefone);
    const exists = !!(await findOne('Taxista', 'telefone', phone)) || !!(await findOne('_User', 'phone', phone));
    return { exists };
  }
  throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'cpf or telefone is required');
});
