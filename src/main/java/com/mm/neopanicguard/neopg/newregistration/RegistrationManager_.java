/*
 * Runs the registration and account requests overridden here off the UI thread. getInstance_
 * builds the one shared instance on its first call and sets apiAction before returning it. Each
 * request override queues a task on BackgroundExecutor that calls the inherited method on that
 * thread. The task passes a callback wrapped by onUiThread, so the caller's callback runs on the
 * UI thread. Arguments are final parameters captured by the task, so it uses the values given at
 * call time. A request returns as soon as the task is queued, and its outcome arrives only through
 * the callback.
 */
package com.mm.neopanicguard.neopg.newregistration;

import android.content.Context;

import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.registration.UserData;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A single instance for the whole process, holding the application context, with apiAction
 * injected. The methods that wait on the network run on a background thread, and their callbacks
 * are delivered on the UI thread.
 */
public final class RegistrationManager_ extends RegistrationManager {

    /**
     * Always an application context, from getInstance_, so the long-lived instance does not hold
     * an activity.
     */
    private Context context_;
    /**
     * Created on the first getInstance_ call and kept for the rest of the process.
     */
    private static RegistrationManager_ instance_;

    /**
     * Private, so getInstance_ is the only place an instance is made.
     */
    private RegistrationManager_(Context context) {
        context_ = context;
    }

    /**
     * Any Context works, since only its application context is kept. Example: a first call from an
     * activity stores that app's context, and a later call from a service returns the same object
     * and ignores its own argument.
     */
    public static RegistrationManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the active OnViewChangedNotifier while the instance is built, then restores
            // the caller's one, so building the instance does not register with whatever notifier
            // the caller has in place.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RegistrationManager_(context.getApplicationContext());
            // apiAction is set here, before this call hands the instance back.
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Builds apiAction from the kept application context.
        apiAction = new ServerApiAction_(context_);
    }

    /**
     * Wraps a callback so that each onSuccess or onError call made on the worker thread is posted
     * to the UI thread, with no delay, instead of running where it was made.
     */
    private static Callback onUiThread(final Callback callback) {
        return new Callback() {
            @Override
            public void onSuccess() {
                UiThreadExecutor.runTask("", callback::onSuccess, 0L);
            }

            @Override
            public void onError(final String error) {
                // error is captured as a final value, so the UI-thread task passes on the same
                // message it received.
                UiThreadExecutor.runTask("", () -> callback.onError(error), 0L);
            }
        };
    }

    /**
     * Every override below follows this pattern: queue a task, call the inherited method inside
     * it, and report through the wrapped callback.
     */
    @Override
    public void getAppSettings(final Callback callback) {
        // A task with zero delay, queued to run as soon as the executor picks it up.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // RegistrationManager_.super selects the inherited method. A plain
                    // getAppSettings call here would reach this override again and queue new tasks
                    // without end.
                    RegistrationManager_.super.getAppSettings(onUiThread(callback));
                } catch (final Throwable e) {
                    // Anything thrown on the worker thread goes to the process's default handler,
                    // the same one an uncaught crash on any thread reaches. The callback is not
                    // told.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * userData is passed on as the same object, so changes made to it before the task runs are
     * seen by the inherited request.
     */
    @Override
    public void performRegistration(final Callback callback, final UserData userData) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performRegistration(onUiThread(callback), userData);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Takes only the callback; what gets sent comes from the inherited method.
     */
    @Override
    public void performUserProfileUpdate(final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performUserProfileUpdate(onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * email is handed over unchanged, as the first argument, like in the inherited signature.
     */
    @Override
    public void performEmailValidation(final String email, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performEmailValidation(email, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * smsCode is passed through as given; no trimming or checking happens here.
     */
    @Override
    public void performSmsCodeValidation(final String smsCode, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performSmsCodeValidation(smsCode, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Both strings go to the inherited method unchanged and in the same order, ahead of the
     * wrapped callback.
     */
    @Override
    public void performPhoneNumberValidation(final String phoneNumber, final String appSmsHash, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performPhoneNumberValidation(phoneNumber, appSmsHash, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * type is an int copied into the task at call time.
     */
    @Override
    public void performForgotRequest(final String emailOrPhone, final int type, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performForgotRequest(emailOrPhone, type, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern, with the coupon code passed through as given.
     */
    @Override
    public void performCouponCodeValidation(final String code, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performCouponCodeValidation(code, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern, for an activation code.
     */
    @Override
    public void performActivationCodeValidation(final String code, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performActivationCodeValidation(code, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void performAddFamilyMembers(final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performAddFamilyMembers(onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Takes only the callback; results come back through it on the UI thread.
     */
    @Override
    public void getOrdersHistory(final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.getOrdersHistory(onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * token and subscriptionId are passed through in that order.
     */
    @Override
    public void performPaymentInner(final String token, final String subscriptionId, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.performPaymentInner(token, subscriptionId, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * login and pass stay captured in the queued task until it runs.
     */
    @Override
    public void loginToAppWithEmail(final String login, final String pass, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.loginToAppWithEmail(login, pass, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * final_countryCode goes first, ahead of phone and pincode, matching the inherited method's
     * order.
     */
    @Override
    public void loginToAppWithPhone(final String final_countryCode, final String phone, final String pincode, final Callback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationManager_.super.loginToAppWithPhone(final_countryCode, phone, pincode, onUiThread(callback));
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
