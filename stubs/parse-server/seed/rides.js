// Seed: rides (ParseRide, com.quaderio.data).
//
// StatusCorrida (nome): the ride statuses, objectIds fixed in ParseRide.Status:
//   status0001 NewRequest .. status0012 CanceledByDriver (list below).
// MetodoPagamento (nome): the payment methods, objectIds fixed in ParseRide.RidePaymentMethod:
//   pagto00001 Money, pagto00002 CreditMachine, pagto00003 DebitMachine, pagto00004 Voucher,
//   pagto00005 PayInApp.
// Rides point at Servico servico0001 / servico0002 (seed/ridemanager.js). Passageiro pas0000001 (nome, telefone, quantidade_corridas,
// avaliacao; foto (image URL) when it has one), Chat chat000001.
// Corrida / CorridaOffline: the columns documented at the top of ParseRide.kt (taxista, status,
// origem, origem_texto, origem_numero, origem_complemento, referencia, destino, destino_texto,
// destino_observacao, destino_estimado, valor_estimado, valor_dinamico, servico, metodo_pagamento,
// total, codigo_promocional, passageiro, detalhes_pedido, chat, entrega, ponto_final,
// distancia_embarque, duracao_embarque, avaliacao_passageiro, comentario_taxista).
// Rides of the driver Taxista driver0001 (seeded with the driver's own data):
//   corrida0001..corrida0003: Completed, 1, 2 and 3 days before seeding (the history chart;
//   corrida0003 a delivery on servico0002);
//   corrida0004: CanceledByClient, 2 days before; corrida0101..corrida0116: Completed, days 1..16
//   of the previous month at 15:00 UTC, payment methods in turn (pages of fifteen);
//   offline0001 (1 day before) and offline0002 (previous month, day 5): CorridaOffline, Completed.
// corrida0900: a NewRequest without a driver (a request to accept).
// origem is a GeoPoint (one per class); destino, destino_estimado, ponto_final are [lat, lng].
// createdAt is the ride's date: it needs the maintenance key on create (see seed.js).
'use strict';

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });
const date = (d) => ({ __type: 'Date', iso: d.toISOString() });

const statuses = [
  ['status0001', 'Nova'], ['status0002', 'Aceita'], ['status0003', 'Aguardando passageiro'],
  ['status0004', 'Confirmar chegada'], ['status0005', 'Iniciada'], ['status0006', 'Iniciada offline'],
  ['status0007', 'Entregue'], ['status0008', 'Confirmar preço'], ['status0009', 'Finalizada'],
  ['status0010', 'Avaliada'], ['status0011', 'Cancelada pelo passageiro'],
  ['status0012', 'Cancelada pelo motorista'],
];
const payments = [
  ['pagto00001', 'Dinheiro'], ['pagto00002', 'Cartão de crédito'], ['pagto00003', 'Cartão de débito'],
  ['pagto00004', 'Voucher'], ['pagto00005', 'Pagamento no app'],
];

const now = new Date();
const daysAgo = (n) => new Date(now.getTime() - n * 86400000);
const lastMonth = (day) => new Date(Date.UTC(now.getUTCFullYear(), now.getUTCMonth() - 1, day, 15, 0, 0));

// A ride of the driver, from Paulista Avenue to a point i hundred metres away.
function ride(objectId, createdAt, statusId, paymentId, total, i, extra) {
  return {
    className: 'Corrida',
    objectId,
    fields: {
      taxista: ptr('Taxista', 'driver0001'),
      status: ptr('StatusCorrida', statusId),
      metodo_pagamento: ptr('MetodoPagamento', paymentId),
      servico: ptr('Servico', 'servico0001'),
      passageiro: ptr('Passageiro', 'pas0000001'),
      chat: ptr('Chat', 'chat000001'),
      origem: geo(-23.5614, -46.6559),
      origem_texto: 'Avenida Paulista, Bela Vista',
      origem_numero: '1578',
      origem_complemento: 'Portaria',
      referencia: 'Em frente ao museu',
      destino: [-23.5614 + i * 0.001, -46.6559 + i * 0.001],
      destino_texto: 'Rua Augusta, Consolação',
      destino_observacao: '',
      valor_estimado: total,
      total,
      entrega: false,
      ponto_final: [-23.5614 + i * 0.001, -46.6559 + i * 0.001],
      createdAt: date(createdAt),
      ...extra,
    },
  };
}

const rides = [
  ride('corrida0001', daysAgo(1), 'status0009', 'pagto00001', 18.5, 1),
  ride('corrida0002', daysAgo(2), 'status0009', 'pagto00002', 24.0, 2),
  ride('corrida0003', daysAgo(3), 'status0009', 'pagto00005', 31.75, 3, { entrega: true, servico: ptr('Servico', 'servico0002') }),
  ride('corrida0004', daysAgo(2), 'status0011', 'pagto00001', 0, 4),
];
for (let day = 1; day <= 16; day++) {
  const id = `corrida01${String(day).padStart(2, '0')}`;
  rides.push(ride(id, lastMonth(day), 'status0009', payments[(day - 1) % 5][0], 10 + day, day));
}
const offline = [
  ride('offline0001', daysAgo(1), 'status0009', 'pagto00001', 22.0, 5, { destino_estimado: [-23.5564, -46.6509] }),
  ride('offline0002', lastMonth(5), 'status0009', 'pagto00002', 27.5, 6, { destino_estimado: [-23.5554, -46.6499] }),
].map((row) => ({ ...row, className: 'CorridaOffline' }));
for (const row of offline) {
  delete row.fields.passageiro;
  delete row.fields.chat;
}

const request = ride('corrida0900', daysAgo(0), 'status0001', 'pagto00001', 0, 2, { valor_estimado: 21.9 });
delete request.fields.taxista;
delete request.fields.ponto_final;
request.fields.total = 0; // unpriced (upsert keeps a previous run's price otherwise)

module.exports = [
  ...statuses.map(([objectId, nome]) => ({ className: 'StatusCorrida', objectId, fields: { nome } })),
  ...payments.map(([objectId, nome]) => ({ className: 'MetodoPagamento', objectId, fields: { nome } })),
  {
    className: 'Passageiro',
    objectId: 'pas0000001',
    fields: {
      nome: 'Maria Souza', telefone: '11988887777', quantidade_corridas: 12, avaliacao: 4.8,
    },
  },
  { className: 'Chat', objectId: 'chat000001', fields: { nome: 'corrida' } },
  ...rides,
  ...offline,
  request,
];
