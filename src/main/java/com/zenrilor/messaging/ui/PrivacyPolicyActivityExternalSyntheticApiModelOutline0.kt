package com.zenrilor.messaging.ui
