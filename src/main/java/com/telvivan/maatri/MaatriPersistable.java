package com.telvivan.maatri;

/** Marks a class whose objects this product may store; SupportUtils.validatePersistable looks for it. */
public interface MaatriPersistable {
}
