package fr.galdalio.shared;

public final class R {
    private R() {}
}
