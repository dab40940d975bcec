// Cloud functions of the rides (core RideManager, ParseRide.get, the taximeter's search).
//
// getRace { raceID }: the Corrida (else CorridaOffline) row with its service, status, payment
//   method and promotional code included.
// calculatePriceNew { raceID, distance (m), cityID }: the price from the city's Tarifa for the
//   ride's service, the time from the ride's last TrackLog (cloud/tracking.js, track2 points) and the
//   discount of its promotional code; answers strings valor_final, preco_corrida,
//   desconto_promocao, taxa (bandeirada), tempo (value of the time). Fails without a fare.
// fareEstimateOffline { latOrigin, lngOrigin, latDestiny, lngDestiny, paymentMethodId, serviceId }:
//   the service's own fares over the straight line at 30 km/h; answers valor_final (Number).
// geocodeSimpleSearch { descricao }: [latitude, longitude] of the first Endereco whose descricao
//   contains the text (case-insensitive), or null.
// cancelRide { raceID, reason }: the driver cancels: status -> canceled by driver,
//   motivo_cancelamento = reason; error 269 when the ride was already canceled.
// Classes and fields: Corrida/CorridaOffline (status, servico, metodo_pagamento,
//   codigo_promocional (desconto: percent), motivo_cancelamento), Servico, Tarifa, Endereco (seed/ridemanager.js),
//   TrackLog (cloud/tracking.js), Cidade (seed/signin.js), statuses (seed/rides.js).
'use strict';

const RIDE_INCLUDES = ['status', 'servico', 'metodo_pagamento', 'codigo_promocional', 'passageiro', 'passageiro.empresa'];
const STATUS_CLASS = 'StatusCorrida';
const STATUS_CANCELED_BY_CLIENT = 'status0011';
const STATUS_CANCELED_BY_DRIVER = 'status0012';
const ERROR_RIDE_CANCELED = 269;
const AVERAGE_SPEED = 30 / 3.6; // m/s
const master = { useMasterKey: true };

async function findRide(raceID) {
  for (const className of ['Corrida', 'CorridaOffline']) {
    const ride = await new Parse.Query(className).include(RIDE_INCLUDES).equalTo('objectId', raceID).first(master);
    if (ride) return ride;
  }
  throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `Corrida ${raceID} não encontrada`);
}

const num = (obj, key) => Number((obj && obj.get(key)) || 0);
const money = (v) => (Math.round(v * 100) / 100).toFixed(2);

function fareParts(fare, distance, seconds) {
  const taxa = num(fare, 'bandeirada');
  const tempo = (seconds / 60) * num(fare, 'valor_minuto');
  const preco = Math.max(taxa + (distance / 1000) * num(fare, 'valor_km') + tempo, num(fare, 'valor_minimo'));
  return { taxa, tempo, preco };
}

async function rideSeconds(raceID) {
  const log = await new Parse.Query('TrackLog').equalTo('raceId', raceID).descending('createdAt').first(master);
  const points = (log && log.get('track2')) || [];
  if (points.length < 2) return 0;
  const time = (p) => Number(p.date || p.created_at || 0);
  return Math.max(0, (time(points[points.length - 1]) - time(points[0])) / 1000);
}

Parse.Cloud.define('getRace', async (request) => findRide(request.params.raceID));

Parse.Cloud.define('calculatePriceNew', async (request) => {
  const { raceID, distance, cityID } = request.params;
  const ride = await findRide(raceID);
  const fare = await new Parse.Query('Tarifa')
    .equalTo('cidade', Parse.Object.extend('Cidade').createWithoutData(cityID))
    .equalTo('servico', ride.get('servico'))
    .first(master);
  if (!fare) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Cidade sem tarifa para o serviço');
  const { taxa, tempo, preco } = fareParts(fare, Number(distance) || 0, await rideSeconds(raceID));
  const promo = ride.get('codigo_promocional');
  const desconto = Math.min(preco, promo ? (preco * num(promo, 'desconto')) / 100 : 0);
  return {
    valor_final: money(preco - desconto),
    preco_corrida: money(preco),
    desconto_promocao: money(desconto),
    taxa: money(taxa),
    tempo: money(tempo),
  };
});

Parse.Cloud.define('fareEstimateOffline', async (request) => {
  const { latOrigin, lngOrigin, latDestiny, lngDestiny, serviceId } = request.params;
  const service = await new Parse.Query('Servico').get(serviceId, master);
  const metres = new Parse.GeoPoint(latOrigin, lngOrigin)
    .kilometersTo(new Parse.GeoPoint(latDestiny, lngDestiny)) * 1000;
  const { preco } = fareParts(service, metres, metres / AVERAGE_SPEED);
  return { valor_final: Math.round(preco * 100) / 100 };
});

Parse.Cloud.define('geocodeSimpleSearch', async (request) => {
  const text = String(request.params.descricao || '').trim();
  if (!text) return null;
  const place = await new Parse.Query('Endereco')
    .matches('descricao', text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'), 'i')
    .first(master);
  if (!place) return null;
  const point = place.get('localizacao');
  return [point.latitude, point.longitude];
});

Parse.Cloud.define('cancelRide', async (request) => {
  const { raceID, reason } = request.params;
  const ride = await findRide(raceID);
  const status = ride.get('status');
  if (status && [STATUS_CANCELED_BY_CLIENT, STATUS_CANCELED_BY_DRIVER].includes(status.id)) {
    throw new Parse.Error(ERROR_RIDE_CANCELED, 'Corrida já cancelada');
  }
  ride.set('status', Parse.Object.extend(STATUS_CLASS).createWithoutData(STATUS_CANCELED_BY_DRIVER));
  ride.set('motivo_cancelamento', reason);
  await ride.save(null, master);
  return true;
});
