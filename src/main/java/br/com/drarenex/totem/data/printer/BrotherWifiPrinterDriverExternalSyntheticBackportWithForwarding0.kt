package br.com.drarenex.totem.data.printer
