package com.ralrovel.giapjava;

public final class R {

  private R() {}

}
