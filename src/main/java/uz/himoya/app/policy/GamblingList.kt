/*
 * Decides whether a host name belongs to a gambling site, by exact or parent-domain lookup in a
 * fixed set and by substring search for fixed keywords.
 */
package uz.himoya.app.policy

// Keywords match anywhere in the name; the DOMAINS set also matches whole suffixes, so
// "api.example.com" is caught by "example.com".
object GamblingList {

    /**
     * contains is case-sensitive and these entries are lowercase, so names should be lowercased
     * first, as DomainText.normalize does. A short keyword matches inside any longer word, so
     * "poker" catches "learnpoker.org" as well.
     */
    private val KEYWORDS = listOf(
        "1xbet", "1xslot", "1xbit", "1xstavka", "mostbet", "melbet", "linebet", "betwinner",
        "parimatch", "pari-match", "pin-up", "pinup", "1win", "vavada", "fonbet", "olimpbet",
        "leonbets", "winline", "betcity", "marathonbet", "megapari", "betandreas", "ggbet",
        "22bet", "4rabet", "dafabet", "roobet", "bet365", "betway", "betano", "bet9ja",
        "sportsbet", "sportingbet", "betfair", "betsson", "pokerstars", "pokerdom", "poker",
        "casino", "kazino", "cazino", "azino", "jackpot", "bukmeker", "bookmaker"
    )

    /**
     * Each entry matches itself and its subdomains through DomainText.inList, which strips whole
     * leading labels: "m.bwin.com" matches "bwin.com", but "notbwin.com" does not, since stripping
     * labels never turns it into "bwin.com".
     */
    private val DOMAINS = setOf(
        "bwin.com", "unibet.com", "williamhill.com", "ladbrokes.com", "coral.co.uk", "paddypower.com",
        "skybet.com", "betvictor.com", "888sport.com", "888.com", "10bet.com", "pinnacle.com",
        "sbobet.com", "188bet.com", "12bet.com", "w88.com", "fun88.com", "m88.com",
        "draftkings.com", "fanduel.com", "betmgm.com", "caesars.com", "bovada.lv", "betonline.ag",
        "mybookie.ag", "betus.com.pa", "stake.com", "stake.us", "bc.game", "rollbit.com",
        "duelbits.com", "csgoempire.com", "csgoroll.com", "gamdom.com", "500.casino",
        "thunderpick.io", "cloudbet.com", "sportsbet.io", "bitstarz.com", "fortunejack.com",
        "betfury.io", "trustdice.win", "primedice.com",
        "olimp.bet", "olimp.kz", "leon.bet", "leon.ru", "ligastavok.ru", "baltbet.ru", "tennisi.bet",
        "zenit.win", "zenitbet.com", "bettery.ru", "pari.ru", "betboom.ru", "liga.bet", "sportbet.ru",
        "astrabet.ru", "betring.ru", "favbet.com", "favorit.com.ua", "vbet.com", "tonybet.com",
        "betsafe.com", "nordicbet.com", "comeon.com", "leovegas.com", "mrgreen.com", "casumo.com",
        "videoslots.com", "rizk.com", "partypoker.com", "ggpoker.com", "wsop.com", "tigergaming.com",
        "joycasino.com", "casino-x.com", "riobet.com", "rox.casino", "sol.casino", "fresh.casino",
        "jet.casino", "izzi.casino", "legzo.casino", "starda.casino", "drip.casino", "monro.casino",
        "lex.casino", "gama.casino", "daddy.casino", "kent.casino", "cat.casino", "r7.casino",
        "retro.casino", "1go.casino", "volna.casino", "flagman.casino", "martin.casino",
        "irwin.casino", "gizbo.casino", "playfortuna.com", "booi.com", "slottica.com",
        "spinbetter.com", "sultanbet.com", "bons.com", "lopebet.com", "mostplay.com", "batery.in",
        "rajbet.com", "parimatch.in", "aviator-game.com", "spribe.co", "pragmaticplay.com",
        "evolution.com", "slotozal.com", "slotv.com", "frank.casino", "mr.bet", "bitcasino.io",
        "wolf.bet", "lucky-jet.com", "luckyjet.com", "aviatrix.bet", "crash.bet", "csgofast.com",
        "hellcase.com", "keydrop.com", "skinclub.gg", "farmskins.com", "datdrop.com"
    )

    /**
     * The set lookup runs first and the keyword scan only on a miss. The scan covers the whole
     * string, top-level domain included, so "casino.example.org" matches through the keyword
     * "casino" though no such domain is listed.
     */
    fun matches(name: String): Boolean =
        DomainText.inList(name, DOMAINS) || KEYWORDS.any { name.contains(it) }
}
