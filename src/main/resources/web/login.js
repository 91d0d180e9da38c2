// Posts the credentials as JSON; on success the server has set the session cookie, so / now serves the dashboard.
document.getElementById('login').addEventListener('submit', async (event) => {
  event.preventDefault();
  const error = document.getElementById('error');
  error.textContent = '';
  try {
    const response = await fetch('/api/login', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({
        username: document.getElementById('username').value,
        password: document.getElementById('password').value
      })
    });
    if (response.ok) {
      location.href = '/';
      return;
    }
    error.textContent = (await response.json()).error || 'Login failed';
  } catch (_) {
    error.textContent = 'Server unreachable';
  }
});
