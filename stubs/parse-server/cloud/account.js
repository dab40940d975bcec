// Cloud function of the account screens: buying credits in the app.
//
// buyCredits { amount: Number }: called by DriverPaymentActivity only after the billing host
// answered paid. Adds amount to the caller's Taxista `creditos` (Number). Answers { creditos }.
'use strict';

Parse.Cloud.define('buyCredits', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
  const amount = Number(request.params.amount);
  if (!(amount > 0)) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Invalid amount');
  const driver = await new Parse.Query('Taxista').equalTo('user', request.user).first({ useMasterKey: true });
  if (!driver) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Driver not found');
  driver.increment('creditos', amount);
  await driver.save(null, { useMasterKey: true });
  return { creditos: driver.get('creditos') };
});
