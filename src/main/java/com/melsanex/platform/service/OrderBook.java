package com.melsanex.platform.service;

public class OrderBook
{
}
