// Seed: the home screen's banners (HomePresenter.loadAdsCoroutine).
// Anuncio: imagem (String, the picture's address), link (String, opened on a tap), ativo (Boolean,
//   only active rows are shown).
// _User UFq2OCmG6P / Taxista driver0003 (phone 11999990003, senha123): the user HomePresenter gives
//   no credits warnings to (and hides the credits menu from), with creditos 3 (few credits).
'use strict';

module.exports = [
  {
    className: 'Anuncio',
    objectId: 'anuncio0001',
    fields: { imagem: 'http://127.0.0.1:1337/banner.png', link: 'http://127.0.0.1:1337/', ativo: true },
  },
  {
    className: 'Anuncio',
    objectId: 'anuncio0002',
    fields: { imagem: 'http://127.0.0.1:1337/old.png', link: 'http://127.0.0.1:1337/antigo', ativo: false },
  },
  {
    className: '_User',
    objectId: 'UFq2OCmG6P',
    fields: { username: '11999990003', password: 'senha123', phone: '11999990003', email: 'poucoscreditos@example.com' },
  },
  {
    className: 'Taxista',
    objectId: 'driver0003',
    fields: {
      user: { __type: 'Pointer', className: '_User', objectId: 'UFq2OCmG6P' },
      nome: 'Ana Poucos Créditos',
      telefone: '11999990003',
      ativo: true,
      bloqueado: false,
      disponivel: false,
      creditos: 3,
      driverType: 'DRIVER',
      termsUrl: 'http://127.0.0.1:1337/termos',
      fallbackTermsUrl: 'http://127.0.0.1:1337/termos',
      lastRaceId: '',
    },
  },
];
