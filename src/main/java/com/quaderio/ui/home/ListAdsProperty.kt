package com.quaderio.ui.home
