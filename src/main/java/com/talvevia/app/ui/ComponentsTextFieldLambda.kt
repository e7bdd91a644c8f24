package com.talvevia.app.ui
