// Stand-in for the product's Parse back end: cloud code.
//
// This is NOT the product's cloud code. It is a stand-in written from the
// calls the Android app makes (Parse.Cloud.run / POST /parse/functions/<name>).
// Add one Parse.Cloud.define per cloud function the app calls.
'use strict';

require('./tracking.js');
require('./rides.js');
require('./signin.js');
require('./driver.js');
require('./account.js');
