// Seed: the home screen's banners (HomePresenter.loadAdsCoroutine).
// Anuncio: imagem (String, the picture's address), link (String, opened on a tap), ativo (Boolean,
//   only active rows are shown).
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
    fields: { imagem: 'http://127.0.0.1:1337/old.png', link: 'http://127.0.0.1:1337/', ativo: false },
  },
];
