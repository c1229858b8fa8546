package app.sdk2;

import android.content.Context;

import app.connection.CardInfo;

import java.util.ArrayList;
import java.util.List;

import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.DefaultType;

//*****************************************************************************
//
//  DESCRIPTION:
//
//      Wrapper for the SDK methods concerning the management of media cards.
//      Holds the list of media cards and keeps it consistent.
//
//*****************************************************************************
public final class CardManager
{
    /**
     * Double-checked locking in getInstance needs this field volatile so no thread sees a partly
     * built instance.
     */
    private static volatile CardManager instance;
    /**
     * This field is static but assigned by the constructor. It stays null if
     * SettingsStore.getInstance throws there.
     */
    private static SettingsStore store;

    private static SdkLogger logger = SdkLogger.getInstance();
    private static String TAG = CardManager.class.getSimpleName();
    private ArrayList<CardInfo> cards = new ArrayList<>();
    private EventBus eventBus = EventBus.getInstance();

    private SdkWrapper sdk;
    private CardManager(Context context) {
        try {
            store = SettingsStore.getInstance(context);
        } catch (Exception ex) {
            // the settings store stays unavailable
        }

    }
    /**
     * Rebuilds the list from the SDK's files. With no SDK set, or the SDK not started, nothing
     * happens and the old list stays. Entries are built straight from the SDK's Card objects, and
     * stored flags are not read here.
     */
    public void reloadCards()
    {
        if(sdk != null && sdk.isStarted()) {
            clearCards();
            List<Card> files = sdk.getAllFiles();
            for (final Card file : files) {
                CardInfo card = new CardInfo(file);
                cards.add(card);
            }
        }
    }

    /**
     * Acquire a singleton instance.
     *
     * @param context Application context. Hint: Use application context to avoid
     *                leakages.
     */
    public static CardManager getInstance(Context context)
    {
        // Context is checked and used only on first creation. Later calls return the existing
        // instance whatever context they pass.
        if (instance == null) {
            synchronized (CardManager.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException(
                                "Context must not be null!");
                    }
                    instance = new CardManager(context);
                }
            }
        }

        return instance;
    }


    /**
     * Activate all media cards.
     */
    public void activateAll()
    {
        for (CardInfo cardInfo : cards) {
              activateCard(cardInfo);
        }
    }


    /**
     * Activate a media card.
     *
     * @param card Media Card that shall be activated
     */
    public void activateCard(CardInfo card)
    {
        // Only DEPLOYED cards are touched, and setSdk must have been called first. The flag and
        // the store change only if the SDK call returned true (it returns false when it threw) and
        // the source is still valid.
        if (card.getStatus() == CardAvailability.DEPLOYED) {
            if (sdk.activateFile(card.getSource())) {
                if (card.getSource().isValid()) {
                    setActive(card, true);
                    // Copies the new flags onto the matching entry in cards, since card may be a
                    // separate object built from the same file.
                    syncCard(card);
                }
            }
        }
    }

    /**
     * Mark a media card as waiting for an add or remove request.
     *
     * @param card       Media Card that shall be modified.
     * @param processing Whether a request for the card is in progress
     */
    public void setProcessing(CardInfo card, boolean processing)
    {
        card.processing = processing;
        for (CardInfo localCard : cards) {
            if (card.getSource().equals(localCard.getSource())) {
                localCard.processing = processing;
            }
        }
    }

    /**
     * Clear the list of media cards.
     */
    public void clearCards() {
        if (cards != null)
            cards.clear();
    }

    /**
    * Deactivate all media cards.
    */
    public void deactivateAll()
    {
        for (CardInfo cardInfo: cards) {
                deactivateCard(cardInfo);
        }
    }


    /**
    * Deactivate a media card.
    *
    * @param card Media Card that shall be deactivated
    */
    public void deactivateCard(CardInfo card) {
        // Same conditions as activateCard, with the flag set to false.
        if (card.getStatus() == CardAvailability.DEPLOYED) {
            if (sdk.deactivateFile(card.getSource())) {
                if (card.getSource().isValid()) {
                    setActive(card, false);
                    syncCard(card);
                }
            }
        }
    }

    /**
     * Get a list of known media cards.
     *
     * @returns list of media cards
     */
    public List<CardInfo> getCards()
    {
        // Returns the live list, not a copy. reloadCards and refreshCards clear and refill this
        // same object.
        return cards;
    }

    /**
     * Count number of known media cards of the given state.
     *
     * @param state Card state to search for.
     * @returns number of media cards of the given state
     */
    public int countCardsByState(CardAvailability state)
    {
        // Asks the SDK directly instead of counting cards, so the result can differ from the
        // cached list. Returns 0 when no SDK is set or it is not started.
        List<Card> files = null;
        if (sdk != null && sdk.isStarted()) {
            files = this.sdk.getFilesByState(state);
        }

        return files != null ? files.size() : 0;
    }

    /**
     * refreshCards reads this key back. Example: project id 7 and raw id 3 give
     * "Application_7_3_IsActive".
     */
    public String buildActiveKey(CardInfo card)
    {
        return "Application_" + card.getSource().getProjectId() + "_" + card.getRawId() + "_IsActive";
    }

    public String buildGlobalDefaultKey(CardInfo card)
    {
        return "Application_" + card.getSource().getProjectId() + "_" + card.getRawId() + "_IsGlobalDefault";
    }

    public String buildPreselectedKey(CardInfo card)
    {
        return "Application_" + card.getSource().getProjectId() + "_" + card.getRawId() + "_IsPreselected";
    }

    public String buildProjectDefaultKey(CardInfo card)
    {
        return "Application_" + card.getSource().getProjectId() + "_" + card.getRawId() + "_IsProjectDefault";
    }


    /**
     * Set media card default behavior.
     *
     * @param card    Media Card that shall be modified.
     * @param isDefault Whether the card shall be default or not
     */
    public void setMobileAppDefault(CardInfo card, boolean isDefault)
    {
        // setSdk must have been called first. Stored state changes only when the SDK call did not
        // throw and the source is valid.
        if (sdk.setDefaultFile(card.getSource(), DefaultType.MOBILE_APP_DEFAULT, isDefault)) {
            if (card.getSource().isValid()) {
                setGlobalDefaultState(card, isDefault);

                syncCard(card);
            }
        }
    }

    /**
     * Update the internal reference to the SDK wrapper.
     *
     * @param sdk instance of the SDK wrapper
     */
    public void setSdk(SdkWrapper sdk)
    {
        // A null argument is ignored and the previous SDK kept. The list is reloaded only if the
        // new SDK is already started.
        if (sdk != null) {

            this.sdk = sdk;
            if (sdk.isStarted()) {
                this.reloadCards();
            }
        }
    }

    /**
     * Set whether a media card is preselected.
     *
     * @param card    Media Card that shall be modified.
     * @param isDefault Whether the card shall be preselected or not
     */
    public void setPreselected(CardInfo card, boolean isDefault)
    {
        // Writes only this object and the store, with no syncCard call. The key is
        // buildPreselectedKey's, which refreshCards reads back.
        card.preselected = isDefault;
        String key = buildPreselectedKey(card);
        store.putBoolean(key, isDefault);
    }



    /**
     * Set media card default behavior.
     *
     * @param card    Media Card that shall be modified.
     * @param isDefault Whether the card shall be default or not
     */
    public void setLcProjectDefault(CardInfo card, boolean isDefault) {
        if (sdk.setDefaultFile(card.getSource(), DefaultType.LC_PROJECT_DEFAULT, isDefault)) {
            if (card.getSource().isValid()) {
                setProjectDefaultState(card, isDefault);

                syncCard(card);
            }
        }
    }



    /**
     * Get the updated list of media cards that are known by the SDK, and insert
     * it into the list of media cards.
     *
     */
    public void refreshCards()
    {
        // files is null only when no SDK is set or it is not started. In that case the list is
        // emptied and no update event is published.
        List<Card> files = null;
        if (sdk != null && sdk.isStarted()) {
            files = this.sdk.getAllFiles();
        }

        if (files == null) {
            clearCards();
            return;
        } else {
            // Rebuilds cards from a second getAllFiles call. The loop below creates separate
            // CardInfo objects and pushes their flags into cards through syncCard.
            this.reloadCards();
            for (final Card file : files) {
                CardInfo card = new CardInfo(file);

                if (file.isValid()) {
                    String preselectedKey = buildPreselectedKey(card);
                    String activeKey = buildActiveKey(card);
                    String globalKey = buildGlobalDefaultKey(card);
                    String projectKey = buildProjectDefaultKey(card);

                    // Flags are restored from the store only for valid files. Other files keep
                    // whatever CardInfo's constructor set.
                    card.preselected = store.getBoolean(preselectedKey, false);

                    card.active = store.getBoolean(activeKey, false);
                    card.globalDefault = store.getBoolean(globalKey, false);
                    card.projectDefault = store.getBoolean(projectKey, false);
                }

                // Re-applies stored state to the SDK, each step only for DEPLOYED cards: a stored
                // active flag reactivates the file, and stored default flags make it default
                // again.
                if (card.active ) {
                    if (card.getStatus() == CardAvailability.DEPLOYED) {
                        activateCard(card);
                    }
                }

                if (card.globalDefault ) {
                    if (card.getStatus() == CardAvailability.DEPLOYED) {
                        setMobileAppDefault(card, true);
                    }
                }

                if (card.projectDefault ) {
                    if (card.getStatus() == CardAvailability.DEPLOYED) {
                        setLcProjectDefault(card, true);
                    }
                }
            }
            // Published once per refresh, after all cards are processed. Observers receive it
            // later on the main thread.
            eventBus.publish(this, EventBus.EventType.SDK_CARDS_UPDATED, null);
        }
    }


    /**
     * The active flag also goes under buildActiveKey so refreshCards can
     * restore it.
     */
    private void setActive(CardInfo card, boolean isActive)
    {
        card.active = isActive;

        String key = buildActiveKey(card);
        store.putBoolean(key, isActive);
    }

    /**
     * Only the matching card stores the requested value; every other card in the list is stored as
     * false, so setting one global default clears the rest in the store. The globalDefault flag of the
     * other objects is not changed here.
     */
    private void setGlobalDefaultState(CardInfo card, boolean isGlobalDefault)
    {
        card.globalDefault = isGlobalDefault;

        for (CardInfo cardInfo: cards) {

            if (card.getSource().equals(cardInfo.getSource())) {
                String key = buildGlobalDefaultKey(card);
                store.putBoolean(key, isGlobalDefault);
            } else {
                String key = buildGlobalDefaultKey(cardInfo);
                store.putBoolean(key, false);
            }
        }
    }

    /**
     * Same single-default rule as setGlobalDefaultState, applied to the project default and the
     * projectDefault flag.
     */
    private void setProjectDefaultState(CardInfo card, boolean isProjectDefault)
    {
        card.projectDefault = isProjectDefault;

        for (CardInfo cardInfo: cards) {

            if (card.getSource().equals(cardInfo.getSource())) {
                String key = buildProjectDefaultKey(card);
                store.putBoolean(key, isProjectDefault);
            } else {
                String key = buildProjectDefaultKey(cardInfo);
                store.putBoolean(key, false);
            }
        }
    }



    /**
     * Matches on file id and project id instead of object identity, so a CardInfo built separately
     * from the same file updates the list entry. Every matching entry is updated.
     */
    private void syncCard(CardInfo card)
    {
        for (CardInfo localCard: cards) {
            if (card.getSource().getFileId() == localCard.getSource().getFileId() &&
                    card.getSource().getProjectId() == localCard.getSource().getProjectId()) {
                localCard.active = card.active;
                localCard.blinking = card.blinking;
                localCard.preselected = card.preselected;
                localCard.globalDefault = card.globalDefault;
                localCard.projectDefault = card.projectDefault;
            }
        }
    }
}
