package com.zenrilor.messaging.ui.gallery
