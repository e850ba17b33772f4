/*
 * Supplies the offer dialog with its countdown text, the offer and first-visit flags, and the
 * product from BenefitRepository. The flag holders re-read their preference each time they gain an
 * active observer, and the countdown runs only while its text is observed. When the countdown
 * ends, it clears the stored flags and posts false to both flags, which makes the dialog close
 * itself.
 */
package com.dg.newmeet.ui.benefit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.response.VipProduct;

public class BenefitViewModel extends ViewModel {
    private CountdownTextData countdownText;
    private MutableLiveData<Boolean> activeState = new ActiveStateData();
    private MutableLiveData<Boolean> firstVisitAnnounced = new PredicateLiveData(BenefitRepository::isFirstVisitAnnounced);
    private MutableLiveData<Boolean> offerEnabled = new PredicateLiveData(BenefitRepository::isOfferEnabled);

    public LiveData<Boolean> getOfferEnabled() {
        return offerEnabled;
    }

    public LiveData<String> getTimerText() {
        // Created on first request because it needs the two flag holders it updates when time runs
        // out.
        if (countdownText == null) {
            countdownText = new CountdownTextData(firstVisitAnnounced, offerEnabled);
        }
        return countdownText;
    }

    public LiveData<Boolean> getFirstVisitAnnounced() {
        return firstVisitAnnounced;
    }

    public LiveData<VipProduct> getChargeData() {
        return BenefitRepository.getInstance().getChargeData();
    }

    public void cancelTimer() {
        if (countdownText != null) {
            countdownText.cancelTimer();
        }
    }

    private static class CountdownTextData extends MutableLiveData<String> {
        private CountdownTimer countdownTimer;
        private MutableLiveData<Boolean> firstVisitAnnounced;
        private MutableLiveData<Boolean> offerEnabled;

        CountdownTextData(MutableLiveData<Boolean> firstVisitAnnounced, MutableLiveData<Boolean> offerEnabled) {
            this.firstVisitAnnounced = firstVisitAnnounced;
            this.offerEnabled = offerEnabled;
        }

        /**
         * Reuses the given builder: 3,725,000 ms is 1 h 2 min 5 s and formats as "01:02:05"; hours
         * are not wrapped, so 100 hours shows as "100".
         */
        private String formatTime(long millis, StringBuilder sb) {
            int second = (int) (millis / 1000) % 60;
            int minute = (int) ((millis / (1000 * 60)) % 60);
            int hour = (int) ((millis / (1000 * 60 * 60)));
            sb.setLength(0);
            sb.append(hour < 10 ? (hour == 0 ? "00" : "0" + hour) : hour);
            sb.append(":");
            sb.append(minute < 10 ? (minute == 0 ? "00" : "0" + minute) : minute);
            sb.append(":");
            sb.append(second < 10 ? (second == 0 ? "00" : "0" + second) : second);
            return sb.toString();
        }

        private void startTimer() {
            BenefitRepository repository = BenefitRepository.getInstance();
            // The time left is measured from the stored deadline, so the countdown resumes at the
            // right point after the view goes inactive and comes back. A deadline already past
            // makes start() run onFinish at once.
            long timeMillis = repository.getRemainingMillis() - System.currentTimeMillis();
            // No looper is passed, so callbacks run on the timer's own background thread, hence
            // postValue; ticking every 250 ms lets the shown seconds change soon after each whole
            // second.
            countdownTimer = new CountdownTimer(timeMillis, 250L) {
                StringBuilder builder = new StringBuilder();

                @Override
                public void onTick(long millisUntilFinished) {
                    String timerText = formatTime(millisUntilFinished, builder);
                    CountdownTextData.this.postValue(timerText);
                }

                @Override
                public void onFinish() {
                    // Clears the stored offer and first-visit flags and posts false to both
                    // holders; the dialog observes the offer flag and closes.
                    CountdownTextData.this.postValue("00:00:00");
                    BenefitRepository.resetSessionFlag();
                    BenefitRepository.setFirstVisitAnnounced(false);
                    firstVisitAnnounced.postValue(false);
                    offerEnabled.postValue(false);
                }
            };
            countdownTimer.start();
        }

        @Override
        protected void onActive() {
            super.onActive();
            startTimer();
        }

        @Override
        protected void onInactive() {
            super.onInactive();
            cancelTimer();
        }

        public void cancelTimer() {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
    }

    private interface ValueSupplier<T> {
        T get();
    }

    /**
     * Reads its predicate again on every activation, so each new observer starts from the current
     * preference value.
     */
    private static class PredicateLiveData extends MutableLiveData<Boolean> {
        private final ValueSupplier<Boolean> predicate;

        public PredicateLiveData(ValueSupplier<Boolean> predicate) {
            this.predicate = predicate;
        }

        @Override
        protected void onActive() {
            setValue(predicate.get());
        }
    }

    private static class ActiveStateData extends MutableLiveData<Boolean> {

        @Override
        protected void onActive() {
            setValue(true);
        }

        @Override
        protected void onInactive() {
            setValue(false);
        }
    }

    public LiveData<Boolean> getActiveState() {
        return activeState;
    }
}
