package com.quaderio.ui.payinapp
