package com.cytavan.powerup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for fragments shown over the current screen: App.navigateToFragment adds a modal on top of
 * the screen instead of replacing it, so the screen stays visible behind the modal's backdrop.
 */
public abstract class ModalFragment extends BaseFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Touches on the backdrop stay with the modal and never reach the screen beneath it.
        view.setClickable(true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The screen beneath was neither paused nor recreated under the modal, so once the modal
        // is removed it shows its own action bar again, with what changed meanwhile (the cart).
        final Fragment beneath = isRemoving() ? getFragmentManager().findFragmentById(R.id.main_container) : null;
        if (beneath instanceof BaseFragment && beneath != this) { ((BaseFragment) beneath).refreshViewState(); }
    }
}
