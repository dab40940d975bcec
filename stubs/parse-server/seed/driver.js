// Seed: the config row, the signed-in driver and its pay-in-app and credits data.
//
// Config appconfig01: every column data/AppConfig.kt reads (names in utils/AppConfigKeys.kt),
//   its jsonConfig object and realTime {active, url}.
// _User user00001: username = phone 11999990001, password senha123, phone, email.
// Taxista driver0001 (core/Driver.kt): user, nome, telefone, cpf, rg, genero, data_nascimento,
//   estado, cidade (rows of seed/signin.js), ativo, bloqueado, disponivel, creditos, driverType,
//   supportUrl, termsUrl, fallbackTermsUrl, lastRaceId, splitter, bankAccounts (Array of {number,
//   bank_id, type, branch, digit, branch_digit}), automaticWithdraw, metodos_pagamento, veiculo,
//   servico (seed/ridemanager.js), avaliacao, email.
// _User user00002 / Taxista driver0002 (phone 11999990002, senha123): the same kind of driver with
//   creditos 0 (a ride accept refused for lack of credits).
// Veiculo veiculo0001: placa, modelo, ano, cor, opcionais.
// Splitter splitter0001 (pay-in-app account): transferFee, monday..friday (automatic withdrawal).
// PayInAppEntry: splitter, amount, releaseDate (money of the rides; available once released).
// PayInAppCashout: splitter, amount, status (withdrawals; cloud/driver.js adds to them).
// StatusCredito (nome) and LogCreditos: condutor -> Taxista, log {saldoAnterior, saldoAtual,
//   valorDebitado}, status_credito -> StatusCredito, corrida -> Corrida (seed/rides.js).
'use strict';

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const date = (d) => ({ __type: 'Date', iso: d.toISOString() });
const daysFromNow = (n) => date(new Date(Date.now() + n * 86400000));

const config = {
  telefoneContato: '1140040000',
  documentosMotorista: ['CNH', 'FOTO', 'DOCUMENTO'],
  opcaoEditarPreco: false,
  exibirPrecoAntes: true,
  exibirDestinoAntes: true,
  esconderMetodoPagamento: false,
  esconderCancelarCorrida: false,
  esconderChat: false,
  creditsService: true,
  corridaLongaDistancia: 50,
  driverSearchAddress: true,
  raio_busca: 15,
  forceOfflineRideDestiny: false,
  realTime: { active: true, url: 'amqp://guest:guest@127.0.0.1:5672' },
  mensagemRegistroCondutor: '',
  matrixMode: 'google',
  timeAccept: 15000,
  updateIntervaloOcioso: 420000,
  updateIntervaloPadrao: 180000,
  updateIntervaloTempoReal: 12000,
  jsonConfig: {
    bannerRandomico: false,
    esconderCadastroApp: false,
    opcaoEditarPreco: true,
    exibirPrecoAntes: true,
    exibirDestinoAntes: true,
    esconderMetodoPagamento: false,
    esconderTarifas: false,
    esconderCancelarCorrida: false,
    esconderNumeroPassageiro: false,
    taximetroDisponivel: true,
    documents: JSON.stringify([{ key: 'CNH', title: 'cnh' }, { key: 'FOTO', title: 'foto' }]),
    mensagemRegistroCondutor: '',
    linkTermosCondutor: 'http://127.0.0.1:1337/termos',
    exibirCancelarNovaCorrida: true,
    bloquearEdicaoDadosVeiculo: false,
    hideHeatMap: false,
    forceBankRegistration: false,
    simpleRideButton: false,
    solicitar_genero: true,
    showPromotionalCodeOnRequest: true,
    taximeterUserInformation: true,
  },
};

const bankAccount = { number: '123456', bank_id: '341', type: 'corrente', branch: '1234', digit: '5', branch_digit: '0' };

module.exports = [
  { className: 'Config', objectId: 'appconfig01', fields: config },
  {
    className: '_User',
    objectId: 'user00001',
    fields: { username: '11999990001', password: 'senha123', phone: '11999990001', email: 'motorista@example.com' },
  },
  {
    className: 'Veiculo',
    objectId: 'veiculo0001',
    fields: { placa: 'ABC1D23', modelo: 'Onix', ano: 2020, cor: 'Prata', opcionais: ['Ar-condicionado'] },
  },
  {
    className: 'Taxista',
    objectId: 'driver0001',
    fields: {
      user: ptr('_User', 'user00001'),
      nome: 'João Motorista',
      telefone: '11999990001',
      email: 'motorista@example.com',
      cpf: '39053344705',
      rg: '123456789',
      genero: 'Masculino',
      data_nascimento: date(new Date('1985-04-10T12:00:00Z')),
      estado: ptr('Estado', 'estado0001'),
      cidade: ptr('Cidade', 'cidade0001'),
      ativo: true,
      bloqueado: false,
      disponivel: false,
      creditos: 51,
      driverType: 'DRIVER',
      supportUrl: 'http://127.0.0.1:1337/suporte',
      termsUrl: 'http://127.0.0.1:1337/termos',
      fallbackTermsUrl: 'http://127.0.0.1:1337/termos',
      lastRaceId: '',
      splitter: 'splitter0001',
      bankAccounts: [bankAccount],
      automaticWithdraw: false,
      metodos_pagamento: { money: true, creditMachine: true, debitMachine: false, voucher: false, payInApp: true },
      veiculo: ptr('Veiculo', 'veiculo0001'),
      servico: ptr('Servico', 'servico0001'),
      avaliacao: 4.8,
    },
  },
  {
    className: '_User',
    objectId: 'user00002',
    fields: { username: '11999990002', password: 'senha123', phone: '11999990002', email: 'semcreditos@example.com' },
  },
  {
    className: 'Taxista',
    objectId: 'driver0002',
    fields: {
      user: ptr('_User', 'user00002'),
      nome: 'Pedro Sem Créditos',
      telefone: '11999990002',
      cpf: '11144477735',
      genero: 'Masculino',
      estado: ptr('Estado', 'estado0001'),
      cidade: ptr('Cidade', 'cidade0001'),
      ativo: true,
      bloqueado: false,
      disponivel: false,
      creditos: 0,
      driverType: 'DRIVER',
      supportUrl: 'http://127.0.0.1:1337/suporte',
      termsUrl: 'http://127.0.0.1:1337/termos',
      fallbackTermsUrl: 'http://127.0.0.1:1337/termos',
      lastRaceId: '',
      metodos_pagamento: { money: true, creditMachine: false, debitMachine: false, voucher: false, payInApp: false },
      servico: ptr('Servico', 'servico0001'),
    },
  },
  {
    className: 'Splitter',
    objectId: 'splitter0001',
    fields: { transferFee: 3.67, monday: false, tuesday: false, wednesday: false, thursday: false, friday: false },
  },
  ...[[-10, 120.5], [-5, 80], [-2, 45.25], [3, 60], [7, 35.5]].map(([days, amount], i) => ({
    className: 'PayInAppEntry',
    objectId: `payentry00${i + 1}`,
    fields: { splitter: 'splitter0001', amount, releaseDate: daysFromNow(days) },
  })),
  {
    className: 'PayInAppCashout',
    objectId: 'cashout0001',
    fields: { splitter: 'splitter0001', amount: 100, status: 'paid' },
  },
  { className: 'StatusCredito', objectId: 'zlksRkYJqc', fields: { nome: 'Debitado' } },
  { className: 'StatusCredito', objectId: '9WEF794j3u', fields: { nome: 'Estornado' } },
  ...[['logcred0001', 'zlksRkYJqc', 52, 51, 1, 'corrida0001'], ['logcred0002', 'zlksRkYJqc', 51, 50, 1, 'corrida0002'],
    ['logcred0003', '9WEF794j3u', 50, 51, 1, 'corrida0004']].map(([objectId, status, before, after, debited, ride]) => ({
    className: 'LogCreditos',
    objectId,
    fields: {
      condutor: ptr('Taxista', 'driver0001'),
      log: { saldoAnterior: before, saldoAtual: after, valorDebitado: debited },
      status_credito: ptr('StatusCredito', status),
      corrida: ptr('Corrida', ride),
    },
  })),
];
