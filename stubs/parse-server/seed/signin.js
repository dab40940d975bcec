// Seed rows of the sign-in and registration screens.
//   Estado: nome, sigla.  Cidade: nome, estado -> Estado (Acre has no cities on purpose).
//   A passenger account: _User cliente00001 / senha123 / phone 11988880001 with its Cliente row
//   (nome, telefone, cpf, user -> _User).
'use strict';

const estado = (objectId) => ({ __type: 'Pointer', className: 'Estado', objectId });

module.exports = [
  { className: 'Estado', objectId: 'estado0001', fields: { nome: 'São Paulo', sigla: 'SP' } },
  { className: 'Estado', objectId: 'estado0002', fields: { nome: 'Rio de Janeiro', sigla: 'RJ' } },
  { className: 'Estado', objectId: 'estado0003', fields: { nome: 'Acre', sigla: 'AC' } },
  { className: 'Cidade', objectId: 'cidade0001', fields: { nome: 'São Paulo', estado: estado('estado0001') } },
  { className: 'Cidade', objectId: 'cidade0002', fields: { nome: 'Campinas', estado: estado('estado0001') } },
  { className: 'Cidade', objectId: 'cidade0003', fields: { nome: 'Rio de Janeiro', estado: estado('estado0002') } },
  { className: 'Cidade', objectId: 'cidade0004', fields: { nome: 'Niterói', estado: estado('estado0002') } },
  {
    className: '_User',
    objectId: 'cliente0001',
    fields: { username: 'cliente00001', password: 'senha123', phone: '11988880001', email: 'cliente00001@example.com' },
  },
  {
    className: 'Cliente',
    objectId: 'cliente0001',
    fields: {
      nome: 'Maria Passageira',
      telefone: '11988880001',
      cpf: '52998224725',
      user: { __type: 'Pointer', className: '_User', objectId: 'cliente0001' },
    },
  },
];
