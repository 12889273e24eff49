package com.valravex.imateinterface.pbochighsdk;

public class PbocCardData {
}
