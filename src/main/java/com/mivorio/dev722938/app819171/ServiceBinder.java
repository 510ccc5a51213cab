package com.mivorio.dev722938.app819171;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client a weak reference to the service it came from. */
public class ServiceBinder<T> extends Binder { public final WeakReference<T> serviceRef; public ServiceBinder(T service) { serviceRef = new WeakReference<>(service); } }
