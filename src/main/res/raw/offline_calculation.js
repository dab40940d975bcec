// Cálculo do preço da corrida sem servidor (executado com Rhino por RideManager.calculateOffline).
//
// distancia: metros percorridos; tempo: segundos; tarifa: texto JSON com bandeirada, valor_km,
// valor_minuto e valor_minimo; precoEstimado: preço estimado da corrida (texto, pode ser vazio);
// fimLat/fimLng: ponto final; destinoLat/destinoLng: destino pedido (null sem destino).
// Devolve um texto JSON com valor_final, preco_corrida, desconto_promocao, taxa e tempo.
function calcularPreco(distancia, tempo, tarifa, precoEstimado, fimLat, fimLng, destinoLat, destinoLng) {
    var t = JSON.parse(tarifa);
    var taxa = Number(t.bandeirada) || 0;
    var valorDistancia = (Number(distancia) / 1000) * (Number(t.valor_km) || 0);
    var valorTempo = (Number(tempo) / 60) * (Number(t.valor_minuto) || 0);
    var preco = Math.max(taxa + valorDistancia + valorTempo, Number(t.valor_minimo) || 0);

    // Sem tarifa conhecida vale o preço estimado da corrida.
    if (preco === 0 && precoEstimado) {
        preco = Number(precoEstimado) || 0;
        taxa = preco;
        valorTempo = 0;
    }

    var desconto = 0;
    var centavos = function (v) { return (Math.round(v * 100) / 100).toFixed(2); };
    return JSON.stringify({
        valor_final: centavos(preco - desconto),
        preco_corrida: centavos(preco),
        desconto_promocao: centavos(desconto),
        taxa: centavos(taxa),
        tempo: centavos(valorTempo)
    });
}
