// Seed: what RideManager prices and searches with (cloud/rides.js).
// Servico: nome, bandeirada, valor_km, valor_minuto, valor_minimo (the service's own fares, read
//   by the app's offline calculation and by fareEstimateOffline).
// Tarifa: cidade (Pointer Cidade, rows of seed/signin.js), servico (Pointer Servico), bandeirada,
//   valor_km, valor_minuto, valor_minimo (a city's fares, read by calculatePriceNew).
// Endereco: descricao (String), localizacao (GeoPoint) (read by geocodeSimpleSearch).
// Config appconfig01: creditsService (accept refused without credits), raio_busca (km around a
//   request's origin within which it is shown).
'use strict';

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });

const services = [
  ['servico0001', 'Carro', 4.5, 2.1, 0.35, 8.0],
  ['servico0002', 'Entrega', 5.0, 1.8, 0.25, 9.0],
];
// city, service, bandeirada, valor_km, valor_minuto, valor_minimo (cidade0002 has no fares)
const fares = [
  ['tarifa00001', 'cidade0001', 'servico0001', 5.0, 2.5, 0.4, 10.0],
  ['tarifa00002', 'cidade0001', 'servico0002', 6.0, 2.0, 0.3, 12.0],
];
const addresses = [
  ['endereco0001', 'Avenida Paulista, 1000 - Bela Vista, São Paulo', -23.5649, -46.6519],
  ['endereco0002', 'Rua Augusta, 500 - Consolação, São Paulo', -23.5534, -46.6540],
  ['endereco0003', 'Praça da Sé - Sé, São Paulo', -23.5503, -46.6340],
  ['endereco0004', 'Parque Ibirapuera - Vila Mariana, São Paulo', -23.5874, -46.6576],
];

module.exports = [
  ...services.map(([objectId, nome, bandeirada, valor_km, valor_minuto, valor_minimo]) => ({
    className: 'Servico', objectId, fields: { nome, bandeirada, valor_km, valor_minuto, valor_minimo },
  })),
  ...fares.map(([objectId, cidade, servico, bandeirada, valor_km, valor_minuto, valor_minimo]) => ({
    className: 'Tarifa',
    objectId,
    fields: { cidade: ptr('Cidade', cidade), servico: ptr('Servico', servico), bandeirada, valor_km, valor_minuto, valor_minimo },
  })),
  ...addresses.map(([objectId, descricao, lat, lng]) => ({
    className: 'Endereco', objectId, fields: { descricao, localizacao: geo(lat, lng) },
  })),
  { className: 'Config', objectId: 'appconfig01', fields: { creditsService: true, raio_busca: 15 } },
];
