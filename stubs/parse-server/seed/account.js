// Seed of the account screens: which payment methods the service enables.
// MetodoPagamento (rows of seed/rides.js, objectIds of ParseRide.RidePaymentMethod): ativo (Boolean),
// read by PaymentMethodPresenter; the voucher is off.
'use strict';

module.exports = [
  ['pagto00001', true], ['pagto00002', true], ['pagto00003', true], ['pagto00004', false], ['pagto00005', true],
].map(([objectId, ativo]) => ({ className: 'MetodoPagamento', objectId, fields: { ativo } }));
