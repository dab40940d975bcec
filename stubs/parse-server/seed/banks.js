// Seed: banks listed by GET /banks (routes/banks.js).
// Class `Banco`: numero (String, the bank's 3-digit code), nome (String).
// Also the realtime channel of the config row (Config appconfig01, field realTime:
// {active, url}): the local RabbitMQ broker (AppConfig.urlRealTimeAlternative).
'use strict';

const banks = [
  ['001', 'Banco do Brasil S.A.'],
  ['033', 'Banco Santander (Brasil) S.A.'],
  ['104', 'Caixa Econômica Federal'],
  ['237', 'Banco Bradesco S.A.'],
  ['260', 'Nu Pagamentos S.A.'],
  ['341', 'Itaú Unibanco S.A.'],
  ['077', 'Banco Inter S.A.'],
  ['756', 'Banco Cooperativo Sicoob S.A.'],
];

module.exports = [
  ...banks.map(([numero, nome]) => ({
    className: 'Banco',
    objectId: `banco${numero}`,
    fields: { numero, nome },
  })),
  {
    className: 'Config',
    objectId: 'appconfig01',
    fields: { realTime: { active: true, url: 'amqp://guest:guest@127.0.0.1:5672' } },
  },
];
